package com.ixvovex.pro.exceptions;

/**
 * Thrown when an archive cannot be extracted.
 */
public class ExtractionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ExtractionException(final String aMessage) {
		super(aMessage);
	}

	/**
	 * Keep the cause so the underlying failure stays in the stack trace.
	 */
	public ExtractionException(final String aMessage, final Throwable aCause) {
		super(aMessage, aCause);
	}
}
