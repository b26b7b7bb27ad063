/*
 * Holds one long-lived AWS client each for S3, CloudWatch Logs, regional WAF, EC2 and ECR, all
 * built in the constructor for AwsConfig.region(). Other AWS-profile beans fetch these clients
 * through the getters, which always return the same instances. Four clients use
 * AwsConfig.credentials() directly. The S3 client instead assumes the role named by S3_ROLE_ARN
 * through STS, using those base credentials. Because everything is built at construction, a bad
 * region, credentials or role ARN fails when the bean is created rather than on first use.
 */
package com.ixvovex.pro.service.aws;

import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.job.runner.config.AwsConfig;
import com.ixvovex.pro.service.config.EnvironmentVariables;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.STSAssumeRoleSessionCredentialsProvider;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ecr.AmazonECR;
import com.amazonaws.services.ecr.AmazonECRClientBuilder;
import com.amazonaws.services.logs.AWSLogs;
import com.amazonaws.services.logs.AWSLogsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceAsyncClientBuilder;
import com.amazonaws.services.waf.AWSWAFRegional;
import com.amazonaws.services.waf.AWSWAFRegionalClientBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component(value = "cloudServiceHolder")
@Profile("AWS")
public class ServiceHolderAws extends LifecycleBeanWithMessageSupport {
	
	/**
	 * Session name sent with the STS AssumeRole call; it identifies these sessions in the assumed
	 * role's activity.
	 */
	private static final String S3_ASSUMED_ROLE_SESSION_NAME = "assumeS3RoleForBackend";

	private static final Logger logger = LoggerFactory.getLogger(ServiceHolderAws.class);

	private final AmazonS3 s3Client;

	private final AWSLogs awsLogsClient;

	private final AWSWAFRegional awsWafClient;

	private final AmazonEC2 awsEC2Client;

	private final AmazonECR awsEcrClient;

	public ServiceHolderAws() {
		// S3 is the only client built with assumed-role credentials; the others below all share
		// the base credentials.
		s3Client = AmazonS3ClientBuilder.standard()
				.withCredentials(assumeS3RoleCredentials())
				.withRegion(AwsConfig.region())
				.build();
		awsLogsClient = AWSLogsClientBuilder.standard()
				.withCredentials(AwsConfig.credentials())
				.withRegion(AwsConfig.region())
				.build();
		awsWafClient = AWSWAFRegionalClientBuilder.standard()
				.withCredentials(AwsConfig.credentials())
				.withRegion(AwsConfig.region())
				.build();
		awsEC2Client = AmazonEC2ClientBuilder.standard()
				.withCredentials(AwsConfig.credentials())
				.withRegion(AwsConfig.region())
				.build();
		awsEcrClient = AmazonECRClientBuilder.standard()
				.withCredentials(AwsConfig.credentials())
				.withRegion(AwsConfig.region())
				.build();
	}

	public AmazonS3 getS3Client() {
		return s3Client;
	}

	public AWSLogs getAwsLogsClient() {
		return awsLogsClient;
	}

	public AWSWAFRegional getAwsWafClient() {
		return awsWafClient;
	}

    public AmazonEC2 getAwsEC2Client() {
        return awsEC2Client;
    }

    public AmazonECR getAwsEcrClient() {
        return awsEcrClient;
    }

	/**
	 * Reports phase 0 for lifecycle ordering of this bean.
	 */
	public int getPhase() {
		return 0;
	}
	
	/**
	 * STSAssumeRoleSessionCredentialsProvider fetches temporary credentials for the role and
	 * renews them as they near expiry. The S3 client therefore needs no manual refresh.
	 */
	static AWSCredentialsProvider assumeS3RoleCredentials() {
		// Logs the role ARN before the provider is built so the configured value is visible at
		// startup.
		logger.info("Assuming role for S3: {}", EnvironmentVariables.S3_ROLE_ARN.get());
		return new STSAssumeRoleSessionCredentialsProvider.Builder(EnvironmentVariables.S3_ROLE_ARN.get(), S3_ASSUMED_ROLE_SESSION_NAME)
				.withStsClient(AWSSecurityTokenServiceAsyncClientBuilder.standard()
						.withCredentials(AwsConfig.credentials())
						.build())
				.build();
	}

}
