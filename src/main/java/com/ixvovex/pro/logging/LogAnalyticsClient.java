/*
 * Posts batches of events to the Azure Log Analytics data collector API. Each post serializes
 * every event with Jackson into one JSON array and signs the request with HMAC-SHA256 over method,
 * body length, content type and date header. It then sends the request through the injected
 * HttpClientService. The workspace id and base64 API key are read from environment variables when
 * the class loads, and the constructor keys the Mac with that key. Failures, including any non-200
 * status, are logged with the FATAL marker and not rethrown.
 */
package com.ixvovex.pro.logging;

import com.ixvovex.pro.common.HttpClientService;
import com.ixvovex.pro.service.config.EnvironmentVariables;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import jakarta.inject.Inject;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class LogAnalyticsClient<T> implements ILogAnalyticsClient<T>{
    static Logger logger = LoggerFactory.getLogger(LogAnalyticsClient.class);
    final static ObjectWriter objectWriter = new ObjectMapper().writer().withDefaultPrettyPrinter();
    final static Charset UTF8 = Charset.forName("UTF-8");
    final static String HMAC_SHA256_ALG = "HmacSHA256";

    final static String WORKSPACE_ID = EnvironmentVariables.AUDIT_LOG_ANALYTICS_WORKSPACE_ID.get();
    final static String API_KEY = EnvironmentVariables.AUDIT_LOG_ANALYTICS_API_KEY.get();
    
    final static HttpUrl DATA_COLLECTOR_URL = new okhttp3.HttpUrl.Builder()
            .scheme("https")
            .host(String.format("%s.ods.opinsights.azure.com", WORKSPACE_ID))
            .addPathSegment("api")
            .addPathSegment("logs")
            .addQueryParameter("api-version", "2016-04-01")
            .build();
    static final DateTimeFormatter RFC_1123_DT = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss O", Locale.ENGLISH);

    @Inject
    HttpClientService httpClientService;

    /**
     * @return String representing the current time
     */
    static String getRFC1123DateTime() {
        // Formats in UTC; the O pattern prints GMT for a zero offset, and the same string goes
        // into both the signature and the x-ms-date header.
        return RFC_1123_DT.format(ZonedDateTime.now(ZoneOffset.UTC));
    }

    /**
     * Keyed once in the constructor and reused by every signRequest call; doFinal resets it for
     * the next computation.
     */
    Mac MAC = Mac.getInstance(HMAC_SHA256_ALG);

    String signRequest(long contentLength, String rfc1123Date) {
        // The signed string must match the request sent: the length is the body's byte count and
        // the date is the exact x-ms-date value, so post passes both in.
        String signature = String.format("POST\n%d\napplication/json\nx-ms-date:%s\n/api/logs", contentLength, rfc1123Date);
        String hmac = Base64.getEncoder().encodeToString(MAC.doFinal(signature.getBytes(UTF8)));
        return String.format("SharedKey %s:%s", WORKSPACE_ID, hmac);
    }
    

    public LogAnalyticsClient() throws NoSuchAlgorithmException, InvalidKeyException {
        // Throws IllegalArgumentException if API_KEY is not valid base64, and NullPointerException
        // if it is null.
        MAC.init(new SecretKeySpec(Base64.getDecoder().decode(API_KEY), HMAC_SHA256_ALG));
    }

	@Override
	public void post(List<T> events, String eventType) {
		String eventBatch = null;
		try {
			// Events are joined with commas inside brackets, so two events give "[ {...},{...} ]".
			// A serialization failure is rethrown unchecked and handled by the catch below.
			eventBatch = String.format("[ %s ]", 
					events.stream()
						  .map(e -> {
							try {
								return objectWriter.writeValueAsString(e);
							} catch (Exception e2) {
								throw new RuntimeException(e2);
							}})
						  .collect(Collectors.joining(",")));
			
			String RFC1123DateTime = getRFC1123DateTime();
			byte[] bodyBytes = eventBatch.getBytes();

			Request request = new Request.Builder()
					.url(DATA_COLLECTOR_URL)
					.addHeader("Authorization", signRequest(bodyBytes.length, RFC1123DateTime))
					.addHeader("Log-Type", eventType)
					.addHeader("x-ms-date", RFC1123DateTime)
					.post(RequestBody.create(bodyBytes, MediaType.parse("application/json")))
					.build();
			
	        // Only status 200 counts as success; the response is closed in finally whether or not
	        // the status check throws.
	        Response response = httpClientService.get().newCall(request).execute();
	        try {
	            if (response.code() != 200) {
	                throw new RuntimeException(String.format("HTTP RESPONSE: code: %d; message: %s", response.code(), response.message()));
	            }
	        } finally {
	            response.close();
	        }
		}catch (Exception ex) {
		    Marker fatal = MarkerFactory.getMarker("FATAL");
		    logger.error(fatal, "Posting data to Azure Log Analytics failed: {}", ex);
			// eventBatch is still null only when serialization failed, so the request body is
			// logged only once it was built.
			if(eventBatch != null) {
				logger.error(fatal, "Request data: {}", eventBatch);
			}
		}
	}
}
