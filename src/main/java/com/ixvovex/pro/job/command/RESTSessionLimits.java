/*
 * Gives limits for REST sessions, taken only from the current execution context with no project
 * input. Soft and hard memory are both the task session memory, and soft and hard CPU are both the
 * task session CPU units.
 */
package com.ixvovex.pro.job.command;

import com.ixvovex.pro.common.context.ExecutionContextManager;

public class RESTSessionLimits extends BaseSessionLimits {

    @Override
    public int getSoftMemoryLimit() {
        return
                ExecutionContextManager.getContext().getTaskSessionMemory();
    }

    @Override
    public int getHardMemoryLimit() {
        return
                ExecutionContextManager.getContext().getTaskSessionMemory();
    }

    @Override
    public int getCpuUnits() {
        return

                ExecutionContextManager.getContext().getTaskSessionCpuUnits();
    }

    @Override
    public int getHardCpuLimit() {
        return

                ExecutionContextManager.getContext().getTaskSessionCpuUnits();
    }

}
