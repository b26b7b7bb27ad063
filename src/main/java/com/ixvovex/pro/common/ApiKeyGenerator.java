package com.ixvovex.pro.common;

import java.security.SecureRandom;

public class ApiKeyGenerator
{
	public static final int API_KEY_LENGTH = 32;

	private static final SecureRandom random = new SecureRandom();
	/**
	 * The buffer is shared and reused, so every access must stay inside the synchronized method.
	 */
	private static final byte[] buf = new byte[API_KEY_LENGTH];

  /**
     * Generate a new ApiKey from secure random bytes, encoded as Base64
     *
     * @return a new apikey that is generated
     */
	public static synchronized String nextApiKey() 
	{
    random.nextBytes(buf);
    // 32 random bytes encode to a 44-character Base64 string.
    return TicketTools.toBase64(buf);
	}

}
