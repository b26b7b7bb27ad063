/*
 * Launch parameters for a verify session: application name, version and description.
 */
package com.ixvovex.pro.session.cloud.dto;

public record LaunchVerifySessionParams(
        String appName,
        String appVersion,
        String description
) {}
