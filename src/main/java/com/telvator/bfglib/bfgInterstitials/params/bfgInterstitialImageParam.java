/*
 * Wraps the background image URL of one asset variant.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialImageParam implements JsonValidator {
	@SerializedName("backgroundImageURL")@Expose
	public String backgroundImageURL;

	@Override
	public boolean jsonIsValid() {
		// The URL must be present and at most 255 characters long, and an empty string passes.
		return backgroundImageURL != null &&
				backgroundImageURL.length() >= 0 &&
				backgroundImageURL.length() <= 255; }
}
