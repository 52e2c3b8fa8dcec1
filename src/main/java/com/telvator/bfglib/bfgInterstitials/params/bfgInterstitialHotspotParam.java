/*
 * Ties a hotspot's frames to a transition id. Validation needs a non-empty transitionId, where
 * TextUtils.isEmpty counts null as empty, and non-null frames that pass their own check.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import android.text.TextUtils;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialHotspotParam implements JsonValidator {
	@SerializedName("transitionId")@Expose
	public String transitionId;

	@SerializedName("frames")@Expose
	public bfgInterstitialFramesParam frames;

	@Override
	public boolean jsonIsValid() {
		return !TextUtils.isEmpty(transitionId) && frames != null && frames.jsonIsValid();
	}
}
