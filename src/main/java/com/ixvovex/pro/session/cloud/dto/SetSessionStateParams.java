/*
 * Requested new session state together with a reason, both as plain strings.
 */
package com.ixvovex.pro.session.cloud.dto;

public record SetSessionStateParams(String state, String reason) {}
