/*
 * Soft and hard CPU and memory limits for one session.
 */
package com.ixvovex.pro.job.command;

public interface ISessionLimits
{
    public int getSoftMemoryLimit();

    public int getHardMemoryLimit();

    public int getCpuUnits();

    public int getHardCpuLimit();

}
