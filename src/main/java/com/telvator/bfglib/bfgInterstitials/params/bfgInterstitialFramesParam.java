/*
 * Holds the HDL and HDP hitboxes of a hotspot and is valid when either one is present and valid,
 * so one bad variant is tolerated if the other passes.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialFramesParam implements JsonValidator {
	@SerializedName("HDL")@Expose
	public bfgInterstitialHitboxParam HDL;

	@SerializedName("HDP")@Expose
	public bfgInterstitialHitboxParam HDP;

	@Override
	public boolean jsonIsValid() {
		return (HDL != null && HDL.jsonIsValid()) ||
				(HDP != null && HDP.jsonIsValid()); }
}
