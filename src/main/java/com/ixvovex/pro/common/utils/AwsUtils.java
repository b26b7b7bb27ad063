/*
 * Static helpers for S3 objects: closing a fetched object without reading its content, and taking
 * the last segment of a key.
 */
package com.ixvovex.pro.common.utils;

import com.amazonaws.services.s3.model.S3Object;

import java.io.IOException;

import org.slf4j.Logger;

public class AwsUtils {
	/** Aborts the object's content stream before closing it; failures on close are only logged. */
	public static void SafelyCloseS3Object(S3Object s3Object, String s3BucketName, String s3Path, Logger logger)
	{
		if (null == s3Object)
			return;
		try {
			if (null != s3Object.getObjectContent())
				s3Object.getObjectContent().abort();
			s3Object.close();
		} catch (IOException e) {
			logger.warn("ATTENTION: s3object {}:{} has thrown exception on close: {}", s3BucketName, s3Path, e.getMessage());
		}
	}

    /**
     * Example: 'a/b/c.txt' gives 'c.txt'. A key without '/' comes back whole, because lastIndexOf
     * returns -1.
     */
    public static String getFileName(String key) {
        return key.substring(key.lastIndexOf("/") + 1);
    }
}
