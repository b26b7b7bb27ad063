package com.ixvovex.pro.exceptions;

/**
 * Unchecked counterpart of ExpectedUserException: an expected failure with an error code that
 * ServiceMethodExecutor turns into a UserException with the same code and message.
 */
public class ExpectedRuntimeException extends RuntimeException {
	/**
	 * A fixed serialVersionUID, because exceptions are Serializable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The code is carried unchanged into the resulting UserException.
	 */
	private final int errorCode;

	public ExpectedRuntimeException(final int aErrorCode, final String aMessage) {
		super(aMessage);
		errorCode = aErrorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
