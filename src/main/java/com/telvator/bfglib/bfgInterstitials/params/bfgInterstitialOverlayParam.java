/*
 * Models one overlay of a scenario with its assets, ids, optional rendered URL and metadata, and
 * the hotspots that lead to transitions.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import android.text.TextUtils;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class bfgInterstitialOverlayParam implements JsonValidator {
	@SerializedName("assets")@Expose
	public bfgInterstitialAssetsParam assets;

	@SerializedName("id")@Expose
	public String id;

	@SerializedName("immutableId")@Expose
	public String immutableId;

	@SerializedName("renderedOverlayURL")@Expose
	public String renderedOverlayURL;

	@SerializedName("metadata")@Expose
	public String metadata;

	@SerializedName("hotspots")@Expose
	public List<bfgInterstitialHotspotParam> hotspots;

	@Override
	public boolean jsonIsValid() {
		// Needs a non-empty hotspot list, valid assets, an id of 1 to 100 letters, digits,
		// underscores or hyphens, and a non-empty immutableId; for example "intro-1" passes and
		// "intro 1" fails on the space.
		boolean valid = hotspots != null && hotspots.size() > 0 &&
				assets != null && assets.jsonIsValid() &&
				id != null && id.length() >= 0 && id.length() <= 100 && id.matches("^[a-zA-Z0-9_-]{1,100}$") &&
				!TextUtils.isEmpty(immutableId);

		// Optional strings are limited only when present: renderedOverlayURL to 255 characters and
		// metadata to 1000.
		if (renderedOverlayURL != null) { valid = valid && renderedOverlayURL.length() >= 0 && renderedOverlayURL.length() <= 255; }

		if (metadata != null) { valid = valid && metadata.length() >= 0 && metadata.length() <= 1000; }

		if (hotspots != null) {
			for (bfgInterstitialHotspotParam hotspot : hotspots) {
				if (!valid) {
					break;
				}
				valid = valid && hotspot.jsonIsValid();
			}
		}

		return valid;
	}
}
