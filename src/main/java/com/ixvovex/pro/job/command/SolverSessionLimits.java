/*
 * Gives limits for solver sessions: each getter caps a project solve setting by a context-wide
 * value via minimumOrDefault, and uses the context value alone when the project value is not
 * positive. Soft and hard CPU read separate project settings, e.g. project soft 2 and hard 0 with
 * context 4 and 8 give 2 and 8.
 */
package com.ixvovex.pro.job.command;

import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.entities.PROPublishingProject;

public class SolverSessionLimits extends BaseSessionLimits
{
    private PROPublishingProject project;

    public SolverSessionLimits(PROPublishingProject project)
    {
        super();
        this.project = project;
    }

    @Override
    public int getSoftMemoryLimit()
    {
        return minimumOrDefault(project.getSolveMemory(), ExecutionContextManager.getContext().getReserveSolverSessionMemory());
    }

    @Override
    public int getHardMemoryLimit()
    {
        return minimumOrDefault(project.getSolveMemory(), ExecutionContextManager.getContext().getMaxSolverSessionMemory());
    }

    @Override
    public int getCpuUnits()
    {
        return minimumOrDefault(project.getSolveSoftCPU(), ExecutionContextManager.getContext().getSolverSessionCpuUnits());
    }

    @Override
    public int getHardCpuLimit()
    {
        return minimumOrDefault(project.getSolveHardCPU(), ExecutionContextManager.getContext().getMaxSolverSessionCpuUnits());
    }

}
