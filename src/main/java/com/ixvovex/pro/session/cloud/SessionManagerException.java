/*
 * Unchecked exception that carries the HTTP status of a failed call, e.g. status 404 with text
 * "not found" yields "SessionManager HTTP 404: not found".
 */
package com.ixvovex.pro.session.cloud;

public class SessionManagerException extends RuntimeException {

    private final int httpStatus;

    public SessionManagerException(int httpStatus, String message) {
        super("SessionManager HTTP " + httpStatus + ": " + message);
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
