/*
 * Immutable string parameters for launching a session from a named image version on a service
 * port.
 */
package com.ixvovex.pro.session.cloud.dto;

public record LaunchExternalSessionParams(
        String serviceName,
        String imageName,
        String imageVersion,
        String servicePort,
        String commandline,
        String customUid,
        String description
) {}
