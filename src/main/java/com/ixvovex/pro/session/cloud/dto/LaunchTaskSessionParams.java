/*
 * Launch parameters for a task session: application name, version, callback URL and description.
 */
package com.ixvovex.pro.session.cloud.dto;

public record LaunchTaskSessionParams(
        String appName,
        String appVersion,
        String callbackUrl,
        String description
) {}
