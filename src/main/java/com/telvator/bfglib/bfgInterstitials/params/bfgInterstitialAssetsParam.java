/*
 * Groups the HDL and HDP image variants that Gson fills from the JSON and validates them as one
 * unit.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialAssetsParam implements JsonValidator {
	@SerializedName("HDL")@Expose
	public bfgInterstitialImageParam HDL;

	@SerializedName("HDP")@Expose
	public bfgInterstitialImageParam HDP;

	@Override
	public boolean jsonIsValid() {
		// At least one variant is needed, and each variant that is present must pass its own
		// check, so a valid HDL with an invalid HDP yields false.
		boolean valid = HDL != null || HDP != null;
		if (HDL != null) { valid = valid && HDL.jsonIsValid(); }
		if (HDP != null) { valid = valid && HDP.jsonIsValid(); }
		return valid;
	}
}
