/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): written from the project's calls. */
package com.ixvovex.armi;

public class UserException extends Exception {
	private final int errorCode;

	public UserException(int code, String message) {
		super(message);
		this.errorCode = code;
	}

	public UserException(int code, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = code;
	}

	public UserException(int code, Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
		this.errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
