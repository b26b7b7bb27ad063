/*
 * Active under the CO_MANAGER_AWARE profile, this handler turns error responses seen by a
 * RestTemplate into ExpectedRuntimeException. handleError reads the body first, parsing JSON into
 * the nested ErrorDescription or building one from the status line when the body is empty. It then
 * logs that description with the flattened headers and throws with a code derived from the HTTP
 * status.
 */
package com.ixvovex.pro.service.rest;

import com.ixvovex.pro.exceptions.ExpectedRuntimeException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.client.DefaultResponseErrorHandler;

@Component
@Profile("CO_MANAGER_AWARE")
public class CloudManagerResponseErrorHandler extends DefaultResponseErrorHandler {

    private static final Logger logger = LoggerFactory.getLogger(CloudManagerResponseErrorHandler.class);

    private final Gson gson = new GsonBuilder().create();

    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        ErrorDescription errorDescription = errorDescription(response);
        String headers = toString(response.getHeaders());
        // Server errors are logged at error level; every other status handled here is logged only
        // at debug.
        if (response.getStatusCode().is5xxServerError()) {
            logger.error("Got {} with headers {}", errorDescription, headers);
        } else {
            logger.debug("Got {} with headers {}", errorDescription, headers);
        }

        // The code is 10000 plus the raw status, so 404 becomes 10404 and 503 becomes 10503; the
        // message text comes from the description.
        throw new ExpectedRuntimeException(10000 + response.getRawStatusCode(),errorDescription.message);
    }

    private String toString(HttpHeaders headers) {
        // Flattens headers as "Name = v1, v2" entries joined by "; ".
        return headers.entrySet().stream()
                .map(header -> header.getKey() + " = " + String.join(", ", header.getValue()))
                .collect(Collectors.joining("; "));
    }

    private ErrorDescription errorDescription(ClientHttpResponse response) throws IOException {
        String responseBody = getOurResponseBody(response);
        if (!responseBody.isEmpty()) {
            // A non-empty body is taken as JSON; property names map to the same-named fields,
            // unknown properties are ignored, and a body that is not JSON makes Gson throw its own
            // exception instead.
            return gson.fromJson(responseBody, ErrorDescription.class);
        } else {
            ErrorDescription errorDescription = new ErrorDescription();
            errorDescription.status = response.getStatusCode().value();
            // HttpStatus.valueOf throws IllegalArgumentException for a status code it does not
            // know.
            errorDescription.error = HttpStatus.valueOf(response.getStatusCode().value()).getReasonPhrase();
            errorDescription.message = response.getStatusText();
            // The requested path is not known here, so use a placeholder
            errorDescription.path = "unknown";
            errorDescription.timestamp = new Date().toString();
            return errorDescription;
        }
    }

    private String getOurResponseBody(ClientHttpResponse response) throws IOException {
        InputStream responseBody = response.getBody();
        // IOUtils.toString without a charset decodes with the platform default charset, and a null
        // stream counts as an empty body.
        if (responseBody != null)
            return IOUtils.toString(responseBody);

        return "";
    }

    @SuppressWarnings("unused")
    private class ErrorDescription {
        private String timestamp;
        private int status;
        private String error;
        private String message;
        private String path;

        @Override
        public String toString() {
            return "ErrorDescription{" +
                    "timestamp='" + timestamp + '\'' +
                    ", status=" + status +
                    ", error='" + error + '\'' +
                    ", message='" + message + '\'' +
                    ", path='" + path + '\'' +
                    '}';
        }
    }

}
