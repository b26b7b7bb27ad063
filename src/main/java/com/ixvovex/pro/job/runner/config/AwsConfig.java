package com.ixvovex.pro.job.runner.config;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.regions.DefaultAwsRegionProviderChain;

/**
 * Region and credentials of the AWS clients, from the standard AWS provider chains (environment,
 * profile, instance metadata).
 */
public final class AwsConfig {

	private AwsConfig() {
	}

	public static String region() {
		// A new chain is built on each call, so the region is looked up again every time. The SDK
		// throws if no source provides a region.
		return new DefaultAwsRegionProviderChain().getRegion();
	}

	public static AWSCredentialsProvider credentials() {
		return DefaultAWSCredentialsProviderChain.getInstance();
	}

	/**
	 * CloudWatch log stream names may not contain ':' or '*'.
	 */
	public static String safeString(String value) {
		// For example, "job:1*a" becomes "job_1_a".
		return value.replaceAll("[:*]", "_");
	}
}
