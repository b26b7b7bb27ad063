package com.ixvovex.pro.data.util;

import com.ixvovex.pro.data.entities.IxvovexSessionState;

import java.util.Date;

/**
 * Queue and run times (seconds) of a session row: while the session is still queued or running
 * the time so far is computed, otherwise the stored value is kept.
 */
public final class PROSessionRequestHelper {

    private PROSessionRequestHelper() {
    }

    /**
     * @param status the IxvovexSessionState ordinal
     */
    public static int getRunTime(int status, int runTime, Date startTime) {
        // These four states count as active, so the run time is measured from startTime. startTime
        // must not be null for them.
        if (status == IxvovexSessionState.AS_INITIALIZING.ordinal()
                || status == IxvovexSessionState.AS_READY.ordinal()
                || status == IxvovexSessionState.AS_RUNNING.ordinal()
                || status == IxvovexSessionState.AS_CLOSING.ordinal()) {
            return secondsSince(startTime);
        }
        return runTime;
    }

    /**
     * @param status the IxvovexSessionState ordinal
     */
    public static int getQueueTime(int status, int queueTime, Date submitTime) {
        // Only a queued session has a growing queue time. submitTime must not be null then.
        if (status == IxvovexSessionState.AS_QUEUED.ordinal()) {
            return secondsSince(submitTime);
        }
        return queueTime;
    }

    private static int secondsSince(Date date) {
        // Whole seconds, truncated: 90,500 ms gives 90. A time in the future gives 0, not a
        // negative value.
        return (int) Math.max(0, (System.currentTimeMillis() - date.getTime()) / 1000);
    }
}
