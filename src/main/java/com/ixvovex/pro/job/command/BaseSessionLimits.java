package com.ixvovex.pro.job.command;

public abstract class BaseSessionLimits implements ISessionLimits
{
    /**
     * Returns the minimum of the two limits. If "projectLimit" is not positive then return "maxLimit".
     * 
     * @param projectLimit In most cases this is the limit set at a project, or 0 if not set at project level.
     * @param maxLimit In most cases this is the limit set at a client level, so this one always has a value.
     */
    protected static int minimumOrDefault(int projectLimit, int maxLimit)
    {
        int result = maxLimit;
        if (projectLimit > 0)
        {
            result = Math.min(projectLimit, maxLimit);
        }
        return result;
    }
}
