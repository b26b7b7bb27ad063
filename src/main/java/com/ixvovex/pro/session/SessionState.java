/*
 * Maps stored IxvovexSessionState values to a smaller set of session states used in this package.
 */
package com.ixvovex.pro.session;

import com.ixvovex.pro.data.entities.IxvovexSessionState;

public enum SessionState {
    START,
    END,
    INTERRUPT,
    FORCE_END,
    CLEAN,
    ERROR;

    static public SessionState fromIxvovexSessionState(IxvovexSessionState status) {
        // A null status makes the switch throw NullPointerException before any case is checked.
        switch (status) {
            // A queued session maps to START, not to a separate waiting state.
            case AS_QUEUED:
                return SessionState.START;

            case AS_INTERRUPTED:
                return SessionState.INTERRUPT;

            case AS_FINISHED:
                return SessionState.END;

            case AS_ERROR:
                return SessionState.ERROR;

            // Any other stored state throws, and no case yields FORCE_END or CLEAN, so this method
            // never returns those two.
            default:
                throw new IllegalArgumentException("Unknown state: " + status);
        }
    }
}
