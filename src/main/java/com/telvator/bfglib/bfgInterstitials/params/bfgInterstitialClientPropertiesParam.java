/*
 * Carries the gutter percentage from a scenario's client properties; it is valid whenever that
 * value was supplied, with no range check.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialClientPropertiesParam implements JsonValidator {
	@SerializedName("gutterPercent") @Expose
	public Float gutterPercent;

	@Override
	public boolean jsonIsValid() {
		return gutterPercent != null; }
}
