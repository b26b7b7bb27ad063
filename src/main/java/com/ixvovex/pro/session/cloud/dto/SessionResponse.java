/*
 * Minimal session view with its name, kind and state, all as strings.
 */
package com.ixvovex.pro.session.cloud.dto;

public record SessionResponse(
        String name,
        String kind,
        String state
) {}
