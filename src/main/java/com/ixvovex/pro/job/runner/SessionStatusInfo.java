package com.ixvovex.pro.job.runner;

import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.job.runner.entities.ListenUri;

/**
 * Snapshot of a session's current state as returned by
 * {@link ISessionCommandGateway#getSessionStatusInfo}.
 *
 * @param sessionId      session identifier
 * @param state          session state (UNKNOWN if no status arrived in time)
 * @param listenUri      listen URI; may be null
 * @param message        message; may be null
 */
public record SessionStatusInfo(String sessionId, SessionState state, ListenUri listenUri, String message) { }
