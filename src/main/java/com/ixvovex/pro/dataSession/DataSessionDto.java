/*
 * Immutable holder for the values needed to launch and record one data session: session hash,
 * project, user, device and seat. DataSessionManagerServiceImpl copies each field into the stored
 * entity.
 */
package com.ixvovex.pro.dataSession;

import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROPublishingProject;

public class DataSessionDto {

    public final String sessionId;
    public final PROPublishingProject project;
    public final PROAuthenticationUser user;
    public final String deviceId;
    public final String seatId;

    public DataSessionDto(
            String sessionId,
            PROPublishingProject project,
            PROAuthenticationUser user,
            String deviceId,
            String seatId) {
        this.sessionId = sessionId;
        this.project = project;
        this.user = user;
        this.deviceId = deviceId;
        this.seatId = seatId;
    }

    @Override
    public String toString() {

        // Logged when a new session row is created; project and user are printed through their own
        // toString.
        return "DataSessionDto{" + "sessionId='" + sessionId + '\'' + ", project=" + project + ", user=" + user + ", deviceId='" + deviceId + '\'' + ", seatId='" + seatId + '\'' + '}';
    }
}
