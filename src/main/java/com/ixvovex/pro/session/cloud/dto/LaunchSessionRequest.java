/*
 * Pairs a session kind string with an untyped params object to form a launch request.
 */
package com.ixvovex.pro.session.cloud.dto;

public record LaunchSessionRequest(
		String kind,
		Object params
) {}
