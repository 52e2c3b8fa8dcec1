/*
 * Describes a box by the coordinates x1, y1, x2 and y2, which are nullable Floats filled by Gson.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialHitboxParam implements JsonValidator {
	@SerializedName("x1")@Expose
	public Float x1;

	@SerializedName("x2")@Expose
	public Float x2;

	@SerializedName("y1")@Expose
	public Float y1;

	@SerializedName("y2")@Expose
	public Float y2;

	@Override
	public boolean jsonIsValid() {
		// All four values must be set, and the box needs positive width and height, so x1=0.2 with
		// x2=0.2 fails.
		return x1 != null && x2 != null && y1 != null && y2 != null && (x2 - x1) > 0 && (y2 - y1) > 0;
	}
}
