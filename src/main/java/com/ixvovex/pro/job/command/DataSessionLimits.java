/*
 * Gives limits for data sessions: each getter caps a project data setting by a context-wide value
 * via minimumOrDefault, and uses the context value alone when the project value is not positive.
 * Both memory limits start from the same project data memory, e.g. project 6000 with reserve 2048
 * and max 8192 gives soft 2048 and hard 6000.
 */
package com.ixvovex.pro.job.command;

import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.entities.PROPublishingProject;

public class DataSessionLimits extends BaseSessionLimits
{
    private PROPublishingProject project;

    public DataSessionLimits(PROPublishingProject project)
    {
        super();
        this.project = project;
    }

    @Override
    public int getSoftMemoryLimit()
    {
        return minimumOrDefault(project.getDataMemory(), ExecutionContextManager.getContext().getReserveDataSessionMemory());
    }

    @Override
    public int getHardMemoryLimit()
    {
        return minimumOrDefault(project.getDataMemory(), ExecutionContextManager.getContext().getMaxDataSessionMemory());
    }

    @Override
    public int getCpuUnits()
    {
        return minimumOrDefault(project.getDataSoftCPU(), ExecutionContextManager.getContext().getDataSessionCpuUnits());
    }

    @Override
    public int getHardCpuLimit()
    {
        return minimumOrDefault(project.getDataHardCPU(), ExecutionContextManager.getContext().getMaxDataSessionCpuUnits());
    }

}
