package com.ixvovex.pro.restSession;

/**
 * information about the state as provided from the rest calls backs. This value 'state' represents
 * the enum below.
 */
public enum RESTSessionState {
    /**
     * The ids, not the ordinals, are what is sent in RESTSessionInfo.state, so changing an id
     * changes what callers receive.
     */
    STARTING(0),
    RUNNING(1),
    TERMINATED(2),
    ERROR(3);

    // internal id for enum
    private final int id;

    RESTSessionState(int i) {
        this.id = i;
    }

    public int getId() {
        return this.id;
    }
}
