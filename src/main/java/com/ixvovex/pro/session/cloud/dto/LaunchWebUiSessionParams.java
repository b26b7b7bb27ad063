/*
 * Launch parameters for a web UI session: application name, version and description.
 */
package com.ixvovex.pro.session.cloud.dto;

public record LaunchWebUiSessionParams(
        String appName,
        String appVersion,
        String description
) {}
