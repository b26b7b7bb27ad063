/*
 * One indexed event of a named session, with its at, kind and data fields kept as strings.
 */
package com.ixvovex.pro.session.cloud.dto;

public record SessionEvent(
        String sessionName,
        int index,
        String at,
        String kind,
        String data
) {}
