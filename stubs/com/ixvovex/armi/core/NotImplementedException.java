/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): written from the project's calls. */
package com.ixvovex.armi.core;

public class NotImplementedException extends RuntimeException {
	public NotImplementedException(String message) {
		super(message);
	}
}
