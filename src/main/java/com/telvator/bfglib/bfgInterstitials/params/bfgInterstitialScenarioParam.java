/*
 * Root of a parsed interstitial scenario, holding its overlays, transitions and client properties.
 * jsonIsValid checks the whole tree, and when it returns true the lists are non-null, which
 * allAssets, the map builders and startTransition need. Bitmaps passed to cacheImage stay in a
 * per-instance map keyed by URL.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import android.graphics.Bitmap;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class bfgInterstitialScenarioParam implements JsonValidator {
	@SerializedName("id")@Expose
	public String id;

	@SerializedName("language")@Expose
	public String language;

	@SerializedName("transitions")@Expose
	public List<bfgInterstitialTransitionParam> transitions;

	@SerializedName("overlays")@Expose
	public List<bfgInterstitialOverlayParam> overlays;

	@SerializedName("clientProperties")@Expose
	public bfgInterstitialClientPropertiesParam clientProperties;

	/**
	 * Starts empty for each instance through the initializer below and is touched only by
	 * cacheImage and getImage.
	 */
	private Map<String, Bitmap> mImageCache;

	{
		mImageCache = new HashMap<>();
	}

	@Override
	public boolean jsonIsValid() {
		// Needs a non-empty id and language and at least one overlay and one transition;
		// clientProperties is checked only when present.
		boolean valid = id != null && id.length() > 0 &&
				language != null && language.length() > 0 &&
				overlays != null && overlays.size() > 0 &&
				transitions != null && transitions.size() > 0;

		if (clientProperties != null) { valid = valid && clientProperties.jsonIsValid(); }

		if (overlays != null) {
			for (bfgInterstitialOverlayParam overlay : overlays) {
				if (!valid) {
					break;
				}
				valid = valid && overlay.jsonIsValid();
			}
		}

		if (transitions != null) {
			for (bfgInterstitialTransitionParam transition : transitions) {
				if (!valid) {
					break;
				}
				valid = valid && transition.jsonIsValid();
			}
		}
		return valid;
	}

	/**
	 * Adds each overlay's HDL URL and then its HDP URL in list order, skips absent variants and
	 * keeps duplicates.
	 */
	public List<String> allAssets() {
		List<String> urls = new ArrayList<>();
		for (bfgInterstitialOverlayParam overlay : overlays) {
			if (overlay.assets != null) {
				if (overlay.assets.HDL != null) {
					urls.add(overlay.assets.HDL.backgroundImageURL);
				}
				if (overlay.assets.HDP != null) {
					urls.add(overlay.assets.HDP.backgroundImageURL);
				}
			}
		}
		return urls;
	}

	public Map<String, bfgInterstitialTransitionParam> transitionMap() {
		Map<String, bfgInterstitialTransitionParam> newMap = new HashMap<>();
		// A later transition with the same id replaces the earlier entry, and overlayMap does the
		// same for overlay ids.
		for (bfgInterstitialTransitionParam transition : transitions) {
			newMap.put(transition.id, transition);
		}
		return newMap;
	}

	public Map<String, bfgInterstitialOverlayParam> overlayMap() {
		Map<String, bfgInterstitialOverlayParam> newMap = new HashMap<>();
		for (bfgInterstitialOverlayParam overlay : overlays) {
			newMap.put(overlay.id, overlay);
		}
		return newMap;
	}

	/**
	 * Returns the first SCENARIO_START transition in list order, or null when there is none.
	 */
	public bfgInterstitialTransitionParam startTransition() {
		for (bfgInterstitialTransitionParam trans : transitions ) {
			if (trans.type.equals(bfgInterstitialTransitionParam.TRANSITION_TYPE_SCENARIO_START)) {
				return trans;
			}
		}
		return null;
	}

	public void cacheImage(String url, Bitmap image) {
		mImageCache.put(url, image);
	}

	public Bitmap getImage(String url) {
		return mImageCache.get(url);
	}
}
