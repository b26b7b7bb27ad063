package com.ixvovex.pro.exceptions;

/**
 * Unchecked carrier of a service failure with an error code, for code (e.g. stream lambdas) that
 * cannot throw checked exceptions; callers turn it back into a ServiceException.
 */
public class ServiceRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	/**
	 * The only constructor takes a cause. Pass the original checked exception so it survives the
	 * conversion back.
	 */
	public ServiceRuntimeException(final int aErrorCode, final String aMessage, final Throwable aCause) {
		super(aMessage, aCause);
		errorCode = aErrorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
