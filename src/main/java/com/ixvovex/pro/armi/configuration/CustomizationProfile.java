package com.ixvovex.pro.armi.configuration;

/** What the account's customization profile allows (remote API struct). */
public class CustomizationProfile {
	public String profileName;
	/**
	 * This is false when the struct is built without it being set.
	 */
	public boolean canEditLoginImage;

	public CustomizationProfile() {
	}
}
