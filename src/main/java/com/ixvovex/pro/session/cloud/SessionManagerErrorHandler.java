/*
 * Turns HTTP error responses from Session Manager into SessionManagerException. It reads a message
 * from the JSON error body and falls back to the status text if that fails. 5xx responses are
 * logged at error level and others at debug.
 */
package com.ixvovex.pro.session.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;

class SessionManagerErrorHandler extends DefaultResponseErrorHandler {

    private static final Logger logger =
            LoggerFactory.getLogger(SessionManagerErrorHandler.class);

    private final ObjectMapper objectMapper;

    SessionManagerErrorHandler(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        int status = response.getStatusCode().value();
        String message;
        try {
            ErrorBody body = objectMapper.readValue(response.getBody(), ErrorBody.class);
            message = body.message != null ? body.message : response.getStatusText();
        } catch (Exception e) {
            message = response.getStatusText();
        }

        if (response.getStatusCode().is5xxServerError()) {
            logger.error("SessionManager returned HTTP {}: {}", status, message);
        } else {
            logger.debug("SessionManager returned HTTP {}: {}", status, message);
        }

        throw new SessionManagerException(status, message);
    }

    /**
     * The shared snake_case mapper binds these fields to error_id, error_code and message; only
     * message is read.
     */
    private static class ErrorBody {
        public String errorId;
        public Integer errorCode;
        public String message;
    }
}
