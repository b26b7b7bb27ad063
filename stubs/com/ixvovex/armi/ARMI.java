/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): written from the project's calls. */
package com.ixvovex.armi;

public final class ARMI {
	private ARMI() {
	}

	public static IResourceResolver createDefaultResourceResolver() {
		return new IResourceResolver() {
		};
	}

	public static IConfig createStandardConfig() {
		throw new UnsupportedOperationException("TODO");
	}

	public static ICore createInstance(IResourceResolver resolver, IConfig config) {
		throw new UnsupportedOperationException("TODO");
	}
}
