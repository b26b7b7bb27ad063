package com.ixvovex.pro.job.runner;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.job.runner.entities.ListenUri;

/**
 * A single session-send operation that returns the {@link ListenUri} of the started session.
 */
@FunctionalInterface
public interface SessionSendAction {
    /**
     * Runs the send and returns where the started session listens.
     */
    ListenUri send() throws UserException;
}
