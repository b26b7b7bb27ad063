/*
 * Enumerates two server states, START and STOP.
 */
package com.ixvovex.pro.service.remote;

public enum ServerState {
    START, STOP;
}
