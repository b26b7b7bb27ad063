package com.ixvovex.pro.armi.configuration;

import com.ixvovex.pro.armi.storage.IFileRetriever;

/** Portal customization as sent by a client, with images to upload (remote API struct). */
public class UpdatedCustomizationConfig {
	public String contactTitle;
	public String contactDetails;
	/**
	 * Each image has both an upload retriever and a separate delete flag; this retriever is the
	 * storage IFileRetriever.
	 */
	public IFileRetriever loginImage;
	public boolean deleteLoginImage;
	public IFileRetriever rightLogo;
	public boolean deleteRightLogo;

	public UpdatedCustomizationConfig() {
	}
}
