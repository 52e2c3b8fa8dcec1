/*
 * Models one scenario transition with its type, fromOverlayId and toOverlayId, optional store
 * parameters and immutable id. jsonIsValid bounds the string lengths, checks triggerURL when given
 * and accepts only the eleven type constants, while isTracked and triggersPayload classify the
 * type. Both switch on type, so they need it non-null, as a passing validation ensures.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialTransitionParam implements JsonValidator {
	public static final String TRANSITION_TYPE_HARD_CLOSE        = "HARD_CLOSE";
	public static final String TRANSITION_TYPE_OPEN_APPSTORE     = "OPEN_APPSTORE";
	public static final String TRANSITION_TYPE_OPEN_DEEPLINK     = "OPEN_DEEPLINK";
	public static final String TRANSITION_TYPE_OPEN_EXTERNAL_URL = "OPEN_EXTERNAL_URL";
	public static final String TRANSITION_TYPE_OPEN_INTERNAL_URL = "OPEN_INTERNAL_URL";
	public static final String TRANSITION_TYPE_OPEN_REFERRAL_URL = "OPEN_REFERRAL_URL";
	public static final String TRANSITION_TYPE_OPEN_SURVEY       = "OPEN_SURVEY";
	public static final String TRANSITION_TYPE_TRIGGER_OVERLAY   = "TRIGGER_OVERLAY";
	public static final String TRANSITION_TYPE_SCENARIO_START    = "SCENARIO_START";
	public static final String TRANSITION_TYPE_TRIGGER_PURCHASE  = "TRIGGER_PURCHASE";
	public static final String TRANSITION_TYPE_REPUSH 					 = "REPUSH";

	@SerializedName("id")@Expose
	public String id;

	@SerializedName("fromOverlayId")@Expose
	public String fromOverlayId;

	@SerializedName("toOverlayId")@Expose
	public String toOverlayId;

	@SerializedName("triggerURL")@Expose
	public bfgInterstitialStoreParam triggerURL;

	/**
	 * jsonIsValid does not look at sku, so any value or null passes.
	 */
	@SerializedName("sku")@Expose
	public bfgInterstitialStoreParam sku;

	@SerializedName("type")@Expose
	public String type;

	@SerializedName("immutableId")@Expose
	public String immutableId;

	/**
	 * The field initializer sets this to false, so it stays false when Gson finds no preventStart
	 * key.
	 */
	@SerializedName("preventStart")@Expose
	public Boolean preventStart = false;

	@Override
	public boolean jsonIsValid() {
		// A missing field maps to length -1, which fails the lower bound, so a null type or id is
		// rejected without a separate null check; for example, a null type gives -1 and valid
		// becomes false.
		int typeLen = type != null ? type.length() : -1;
		int idLen = id != null ? id.length() : -1;
		boolean valid = typeLen >= 0 && typeLen <= 45 &&
				idLen >= 0 && idLen <= 100 &&
				immutableId != null && immutableId.length() > 0;

		// A triggerURL, when present, must be valid too.
		if (triggerURL != null &&
				(!valid || !triggerURL.jsonIsValid())) { valid = false; }

		// A null type has already failed the checks above, and is not switched on.
		if (!valid) {
			return false;
		}

		// The type must also be one of the known constants.
		switch(type) {
			// Each constant falls through to break and keeps valid, while any other string,
			// including a wrong-case value such as "hard_close", falls to default.
			case TRANSITION_TYPE_HARD_CLOSE:
			case TRANSITION_TYPE_OPEN_APPSTORE:
			case TRANSITION_TYPE_OPEN_DEEPLINK:
			case TRANSITION_TYPE_OPEN_EXTERNAL_URL:
			case TRANSITION_TYPE_OPEN_INTERNAL_URL:
			case TRANSITION_TYPE_OPEN_REFERRAL_URL:
			case TRANSITION_TYPE_OPEN_SURVEY:
			case TRANSITION_TYPE_SCENARIO_START:
			case TRANSITION_TYPE_TRIGGER_OVERLAY:
			case TRANSITION_TYPE_TRIGGER_PURCHASE:
			case TRANSITION_TYPE_REPUSH:
				break;
			default:
				valid = false;
				break;
		}

    // Rechecks that id is non-empty, which the earlier bound of 0 to 100 allowed, so an empty id
    // fails here after the type check.
    return valid && id != null && id.length() > 0 && immutableId != null && immutableId.length() > 0;
	}

	public boolean isTracked() {
		// Returns true for each of the eleven type constants and false for any other string.
		switch (type) {
			case TRANSITION_TYPE_OPEN_APPSTORE:
			case TRANSITION_TYPE_OPEN_DEEPLINK:
			case TRANSITION_TYPE_OPEN_EXTERNAL_URL:
			case TRANSITION_TYPE_OPEN_INTERNAL_URL:
			case TRANSITION_TYPE_OPEN_REFERRAL_URL:
			case TRANSITION_TYPE_OPEN_SURVEY:
			case TRANSITION_TYPE_TRIGGER_OVERLAY:
			case TRANSITION_TYPE_TRIGGER_PURCHASE:
			case TRANSITION_TYPE_HARD_CLOSE:
			case TRANSITION_TYPE_SCENARIO_START:
			case TRANSITION_TYPE_REPUSH:
				return true;
			default:
				return false;
		}
	}

	public boolean triggersPayload() {
		// Same as isTracked except that HARD_CLOSE and SCENARIO_START return false.
		switch (type) {
			case TRANSITION_TYPE_OPEN_APPSTORE:
			case TRANSITION_TYPE_OPEN_DEEPLINK:
			case TRANSITION_TYPE_OPEN_EXTERNAL_URL:
			case TRANSITION_TYPE_OPEN_INTERNAL_URL:
			case TRANSITION_TYPE_OPEN_REFERRAL_URL:
			case TRANSITION_TYPE_OPEN_SURVEY:
			case TRANSITION_TYPE_TRIGGER_OVERLAY:
			case TRANSITION_TYPE_TRIGGER_PURCHASE:
			case TRANSITION_TYPE_REPUSH:
				return true;
			default:
				return false;
		}
	}
}
