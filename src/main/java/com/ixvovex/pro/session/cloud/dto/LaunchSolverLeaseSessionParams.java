/*
 * Launch parameters for a solver-lease session; timeout and duration are carried as strings, not
 * numbers.
 */
package com.ixvovex.pro.session.cloud.dto;

public record LaunchSolverLeaseSessionParams(
        String webuiSessionName,
        String acquireTimeout,
        String leaseDuration,
        String description
) {}
