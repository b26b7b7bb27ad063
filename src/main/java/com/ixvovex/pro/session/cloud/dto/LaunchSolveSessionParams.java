/*
 * Immutable launch parameters for a solve session; priority is a boxed Integer and may be null,
 * and all other fields are plain strings.
 */
package com.ixvovex.pro.session.cloud.dto;

public record LaunchSolveSessionParams(
        String appName,
        String appVersion,
        String customUid,
        Integer priority,
        String description,
        String clientQueueId,
        String workerQueueId,
        String overrideSessionId
) {
}
