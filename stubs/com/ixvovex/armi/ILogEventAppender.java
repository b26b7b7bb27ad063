/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): written from the project's calls. */
package com.ixvovex.armi;

public interface ILogEventAppender {
	void append(ILogEvent event);
}
