package com.telvator.bfglib.bfgInterstitials.params;

import android.text.TextUtils;

import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One value per app store, e.g. a transition's store URL or its product id:
 * {"google": "...", "amazon": "..."}.
 */
public class bfgInterstitialStoreParam implements JsonValidator {
	@SerializedName("google")@Expose
	public String google;

	@SerializedName("amazon")@Expose
	public String amazon;

	@Override
	public boolean jsonIsValid() {
		// At least one store must have a value.
		return !TextUtils.isEmpty(google) || !TextUtils.isEmpty(amazon);
	}

	/**
	 * The value for the store this build sells through; null when the scenario has none for it.
	 */
	public String valueForCurrentStore() {
		// Any store name other than "amazon" (in any case) gets the Google value, which is null
		// when only amazon is set.
		return "amazon".equalsIgnoreCase(bfgPurchase.sharedInstance().getAppstoreName()) ? amazon : google;
	}
}
