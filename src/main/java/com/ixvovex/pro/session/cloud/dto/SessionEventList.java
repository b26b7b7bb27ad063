/*
 * A list of session events together with a separate total count field.
 */
package com.ixvovex.pro.session.cloud.dto;

import java.util.List;

public record SessionEventList(
        int total,
        List<SessionEvent> sessionEvents
) {}
