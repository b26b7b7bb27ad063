package com.ixvovex.pro.armi.configuration;

/** Portal customization as stored: image ids and contact text (remote API struct). */
public class CustomizationConfig {
	public String contactTitle;
	public String contactDetails;
	/**
	 * An image id held as text, unlike the retriever used in UpdatedCustomizationConfig.
	 */
	public String loginImage;
	public String rightLogo;
	public CustomizationProfile profile;

	public CustomizationConfig() {
	}
}
