package com.ixvovex.pro.common;

public class TokenGenerator
{
	/**
	 * Generate a new secure random token (user logon token, continuation token). Tokens are made
	 * exactly like API keys: 32 secure random bytes as a 44-character Base64 string.
	 *
	 * @return a new token
	 */
	public static String nextToken()
	{
		// Tokens and API keys share one generator, so a change there changes both.
		return ApiKeyGenerator.nextApiKey();
	}
}
