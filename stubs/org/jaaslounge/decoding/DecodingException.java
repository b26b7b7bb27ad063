/* Stand-in for jaaslounge-decoding's DecodingException (the library is not on Maven Central): thrown when a Kerberos/SPNEGO token cannot be decoded. */
package org.jaaslounge.decoding;

public class DecodingException extends Exception {
	public DecodingException(String message) {
		super(message);
	}

	public DecodingException(String message, Throwable cause) {
		super(message, cause);
	}
}
