/*
 * Keeps a single OkHttpClient, built when the bean is created, and hands that same instance out
 * through get(), so every caller shares its connection pool, TLS specs and timeouts. The bean is
 * registered only when the AZURE profile is active.
 */
package com.ixvovex.pro.common;

import com.ixvovex.pro.LifecycleBean;

import jakarta.validation.constraints.NotNull;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component("httpClientService")
@Profile("AZURE")
public class HttpClientService extends LifecycleBean {

  static final long READ_TIMEOUT_MS = 10000L;

  static final long CONNECT_TIMEOUT_MS = 5000L;

  static final int MAX_IDLE_CONNECTONS = 20;

  static final long KEEP_ALIVE_DURATION_MIN = 5L;

  /**
   * Failed connections are not retried, so an error reaches the caller at once; a connect waits up
   * to 5000 ms, a read up to 10000 ms, and up to 20 idle connections are kept for 5 minutes.
   */
  OkHttpClient httpClient = new OkHttpClient.Builder()
    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
    .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
	  .retryOnConnectionFailure(false)  // do not retry connections
    .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    .connectionPool( new ConnectionPool(MAX_IDLE_CONNECTONS, KEEP_ALIVE_DURATION_MIN, TimeUnit.MINUTES))
    .build();

  @NotNull
  public OkHttpClient get() {
    return httpClient;
  }

  public int getPhase() {
    return 0;
  }
}
