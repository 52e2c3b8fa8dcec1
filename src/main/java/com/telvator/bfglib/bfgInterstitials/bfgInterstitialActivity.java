package com.telvator.bfglib.bfgInterstitials;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialHitboxParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialHotspotParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialImageParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialOverlayParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialScenarioParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialStoreParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialTransitionParam;
import com.telvator.bfglib.bfgreporting.bfgInterstitialTrackingParams;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Map;

/**
 * Full-screen activity that presents an interstitial scenario: one overlay image at a time, with
 * tappable hotspots. Each hotspot leads to a transition of the scenario, which is reported to the
 * Manager; the Manager carries out the action (store, URL, purchase, ...) and ends the
 * presentation.
 *
 * bfgInterstitialManager starts this activity, which attaches itself to the manager when created
 * and shows nothing until presentWithScenario is called with a scenario whose images are loaded.
 */
public class bfgInterstitialActivity extends bfgActivity {

	private static final String TAG = "bfgInterstitialActivity";
	/**
	 * Drawn around the overlay image, over the game, where the image does not cover the screen.
	 */
	private static final int GUTTER_COLOR = 0xB0000000;

	/**
	 * What the activity reports while the scenario runs. Every tracking params object carries the
	 * scenario id as its channelSourceId; a nonzero clicked marks a click on the interstitial.
	 */
	public interface Manager {
		void failedToDeliverPayload(bfgInterstitialActivity activity);
		void didRequestPayloadDelivery(bfgInterstitialActivity activity, String payload);
		void didShowOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams params);
		void didRequestDismissal(bfgInterstitialActivity activity, bfgInterstitialTrackingParams params);
		void didRequestOpenReferralURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params);
		void didRequestOpenInternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params);
		void didRequestOpenDeepLink(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params);
		void didRequestOpenExternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params);
		void didRequestOpenAppStore(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params);
		void didRequestOpenSurvey(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params);
		void didRequestPurchase(bfgInterstitialActivity activity, String productId, bfgInterstitialTrackingParams params);
		void didRequestRepush(bfgInterstitialActivity activity, bfgInterstitialTrackingParams params);
		void didTriggerOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams params);
		void willPerformTransition(bfgInterstitialActivity activity, bfgInterstitialTransitionParam transition);
	}

	private Handler mHandler;
	private OverlayView mOverlayView;
	private bfgInterstitialScenarioParam mScenario;
	private Map<String, bfgInterstitialTransitionParam> mTransitions;
	private Map<String, bfgInterstitialOverlayParam> mOverlays;
	private bfgInterstitialOverlayParam mCurrentOverlay;
	/**
	 * Set once the manager ends the presentation; later taps are ignored.
	 */
	private volatile boolean mEnded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rave scenes belong to the game's screens, not to the interstitial.
		setEnableRave(false);
		mHandler = new Handler();
		mOverlayView = new OverlayView(this);
		setContentView(mOverlayView);

		// Attached before the check, so the detach in onDestroy is balanced even when this
		// activity finishes at once.
		bfgInterstitialManager.attachPresentingActivity(this);
		// The show may have been cancelled or have timed out before this activity was created.
		if (!bfgInterstitialManager.getInstance().isPresenting()) {
			bfgLog.debug(TAG, "No placement is presenting, closing");
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending startScenario, so it never runs after the activity is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		bfgInterstitialManager.detachPresentingActivity(this);
	}

	/**
	 * Back closes the interstitial, as its close hotspot does.
	 */
	@Override
	public void onBackPressed() {
		// Once the manager has ended the presentation, back does nothing. Before a scenario
		// arrives there is no scenario id, so the dismissal carries null params.
		if (!mEnded) {
			getManager().didRequestDismissal(this, mScenario != null ? trackingParams(0, 0) : null);
		}
	}

	/**
	 * Called on the UI thread with a scenario whose images are all cached in it.
	 */
	public void presentWithScenario(bfgInterstitialScenarioParam scenario) {
		mScenario = scenario;
		mTransitions = scenario.transitionMap();
		mOverlays = scenario.overlayMap();
		// Posted, so the manager has finished reporting the show before the scenario acts.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				startScenario();
			}
		});
	}

	/**
	 * Closes the activity. It may be called from any thread, and more than once.
	 */
	public void endPresentation() {
		// Set before posting, so taps and a pending startScenario stop at once. Volatile makes a
		// write from another thread visible on the UI thread.
		mEnded = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Because of this check, repeated calls finish the activity only once.
				if (!isFinishing()) {
					finish();
				}
			}
		});
	}

	private Manager getManager() {
		return bfgInterstitialManager.getInstance();
	}

	/**
	 * Shows the overlay the SCENARIO_START transition leads to, or the first overlay when the
	 * scenario has no start transition. A start transition with preventStart set ends the
	 * scenario without showing anything.
	 */
	private void startScenario() {
		// The manager may have ended the presentation between the post and this run.
		if (mEnded) {
			return;
		}
		bfgInterstitialOverlayParam overlay = null;
		bfgInterstitialTransitionParam start = mScenario.startTransition();
		if (start != null) {
			if (start.isTracked()) {
				getManager().willPerformTransition(this, start);
			}
			// A null preventStart counts as false.
			if (Boolean.TRUE.equals(start.preventStart)) {
				bfgLog.debug(TAG, "Scenario " + mScenario.id + " is prevented from starting");
				getManager().didRequestDismissal(this, null);
				return;
			}
			// A toOverlayId missing from the map falls back to the first overlay.
			overlay = mOverlays.get(start.toOverlayId);
		}
		if (overlay == null) {
			// The scenario must hold at least one overlay here, because get(0) on an empty list
			// throws.
			overlay = mScenario.overlays.get(0);
		}
		showOverlay(overlay);
	}

	private void showOverlay(bfgInterstitialOverlayParam overlay) {
		mCurrentOverlay = overlay;
		mOverlayView.invalidate();
		// shown=1, clicked=0: every overlay shown is reported, including each one reached by
		// TRIGGER_OVERLAY.
		getManager().didShowOverlay(this, trackingParams(1, 0));
	}

	/**
	 * Reports the hotspot's transition, delivers the overlay's payload when the transition calls
	 * for it, then hands the action to the manager. Every transition but HARD_CLOSE counts as a
	 * click.
	 */
	private void performTransition(bfgInterstitialHotspotParam hotspot) {
		bfgInterstitialTransitionParam transition = mTransitions.get(hotspot.transitionId);
		// A hotspot naming an unknown transition does nothing beyond the log.
		if (transition == null) {
			bfgLog.e(TAG, "Scenario " + mScenario.id + " has no transition " + hotspot.transitionId);
			return;
		}
		Manager manager = getManager();
		if (transition.isTracked()) {
			manager.willPerformTransition(this, transition);
		}
		// Reported before the action itself. The payload is the current overlay's metadata; when
		// that is null or empty, a failure is reported instead.
		if (transition.triggersPayload()) {
			if (!TextUtils.isEmpty(mCurrentOverlay.metadata)) {
				manager.didRequestPayloadDelivery(this, mCurrentOverlay.metadata);
			} else {
				manager.failedToDeliverPayload(this);
			}
		}

		boolean isClose = bfgInterstitialTransitionParam.TRANSITION_TYPE_HARD_CLOSE.equals(transition.type);
		// HARD_CLOSE is reported with clicked=0; every other type is reported with clicked=1.
		bfgInterstitialTrackingParams params = trackingParams(0, isClose ? 0 : 1);
		switch (transition.type) {
			case bfgInterstitialTransitionParam.TRANSITION_TYPE_HARD_CLOSE:
				manager.didRequestDismissal(this, params);
				break;
			case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_APPSTORE:
				manager.didRequestOpenAppStore(this, storeValue(transition.triggerURL), params);
				break;
			case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_DEEPLINK:
				manager.didRequestOpenDeepLink(this, storeValue(transition.triggerURL), params);
				break;
			case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_EXTERNAL_URL:
				manager.didRequestOpenExternalURL(this, storeValue(transition.triggerURL), params);
				break;
			case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_INTERNAL_URL:
				manager.didRequestOpenInternalURL(this, storeValue(transition.triggerURL), params);
				break;
			case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_REFERRAL_URL:
				manager.didRequestOpenReferralURL(this, storeValue(transition.triggerURL), params);
				break;
			case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_SURVEY:
				manager.didRequestOpenSurvey(this, storeValue(transition.triggerURL), params);
				break;
			case bfgInterstitialTransitionParam.TRANSITION_TYPE_TRIGGER_PURCHASE:
				manager.didRequestPurchase(this, storeValue(transition.sku), params);
				break;
			case bfgInterstitialTransitionParam.TRANSITION_TYPE_REPUSH:
				manager.didRequestRepush(this, params);
				break;
			case bfgInterstitialTransitionParam.TRANSITION_TYPE_TRIGGER_OVERLAY:
				bfgInterstitialOverlayParam next = mOverlays.get(transition.toOverlayId);
				// The current overlay stays on screen and nothing further is reported.
				if (next == null) {
					bfgLog.e(TAG, "Scenario " + mScenario.id + " has no overlay " + transition.toOverlayId);
					break;
				}
				manager.didTriggerOverlay(this, params);
				showOverlay(next);
				break;
			default:
				bfgLog.w(TAG, "Ignoring hotspot transition of type " + transition.type);
				break;
		}
	}

	private static String storeValue(bfgInterstitialStoreParam param) {
		// A transition without the store param passes null to the manager.
		return param != null ? param.valueForCurrentStore() : null;
	}

	private bfgInterstitialTrackingParams trackingParams(int shown, int clicked) {
		bfgInterstitialTrackingParams params = new bfgInterstitialTrackingParams(mScenario.id);
		params.shown = shown;
		params.clicked = clicked;
		return params;
	}

	/**
	 * Draws the current overlay's image fitted inside the scenario's gutter (gutterPercent of the
	 * screen on each side) and maps taps to its hotspots. Hotspot frames are fractions (0 to 1) of
	 * the drawn image. Landscape assets and frames (HDL) are used when the view is wider than it is
	 * high, portrait ones (HDP) otherwise, falling back to the other orientation when the overlay
	 * has only one image.
	 */
	private class OverlayView extends View {
		private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private final RectF mImageRect = new RectF();

		OverlayView(Context context) {
			super(context);
		}

		private boolean useLandscape() {
			boolean landscape = getWidth() > getHeight();
			// A landscape view uses HDL only when it exists; a portrait view uses HDL only when
			// HDP is missing. At least one of the two must be set.
			return landscape ? mCurrentOverlay.assets.HDL != null : mCurrentOverlay.assets.HDP == null;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mCurrentOverlay == null) {
				return;
			}
			canvas.drawColor(GUTTER_COLOR);

			bfgInterstitialImageParam image = useLandscape() ? mCurrentOverlay.assets.HDL : mCurrentOverlay.assets.HDP;
			Bitmap bitmap = mScenario.getImage(image.backgroundImageURL);
			if (bitmap == null) {
				bfgLog.e(TAG, "No image for overlay " + mCurrentOverlay.id);
				// The empty rect makes onTouchEvent ignore taps while no image is drawn.
				mImageRect.setEmpty();
				return;
			}

			// Example: gutterPercent 10 on a 1080x1920 view leaves 864x1536. An 800x1200 bitmap
			// scales by min(1.08, 1.28) = 1.08 to 864x1296, drawn at left 108 and top 312.
			float gutter = mScenario.clientProperties != null ? mScenario.clientProperties.gutterPercent / 100f : 0f;
			float availableWidth = getWidth() * (1f - 2f * gutter);
			float availableHeight = getHeight() * (1f - 2f * gutter);
			float scale = Math.min(availableWidth / bitmap.getWidth(), availableHeight / bitmap.getHeight());
			float width = bitmap.getWidth() * scale;
			float height = bitmap.getHeight() * scale;
			float left = (getWidth() - width) / 2f;
			float top = (getHeight() - height) / 2f;
			mImageRect.set(left, top, left + width, top + height);
			canvas.drawBitmap(bitmap, null, mImageRect, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Every event is consumed so the gesture keeps coming here; only the finger lift acts.
			if (event.getAction() != MotionEvent.ACTION_UP) {
				return true;
			}
			if (mEnded || mCurrentOverlay == null || mImageRect.isEmpty()) {
				return true;
			}
			// Converts the tap to fractions of the drawn image. A tap at the image centre gives
			// 0.5, 0.5; taps outside the image fall outside 0 to 1.
			float x = (event.getX() - mImageRect.left) / mImageRect.width();
			float y = (event.getY() - mImageRect.top) / mImageRect.height();
			// The same choice as in onDraw, so the frames match the image on screen.
			boolean landscape = useLandscape();
			// The first hotspot under the tap wins.
			for (bfgInterstitialHotspotParam hotspot : mCurrentOverlay.hotspots) {
				bfgInterstitialHitboxParam box = landscape ? hotspot.frames.HDL : hotspot.frames.HDP;
				if (box != null && box.jsonIsValid()
						&& x >= box.x1 && x <= box.x2 && y >= box.y1 && y <= box.y2) {
					performTransition(hotspot);
					break;
				}
			}
			return true;
		}
	}
}
