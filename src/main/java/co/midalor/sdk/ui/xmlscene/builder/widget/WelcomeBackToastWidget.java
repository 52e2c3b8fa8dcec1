/*
 * Shows a toast-like banner over the current activity, built by the inherited XML scene builder,
 * styled by an optional CSS engine and filled with a message. showWidget adds the view inside a
 * FrameLayout to the window manager and runs one translate animation that slides it up, holds it
 * and slides it back out. When that animation ends, its listener removes the window. The
 * isAnimating flag, shared with that listener and setMessage, makes showWidget ignore calls while
 * a toast is running. setMessage and the duration setters take effect on the next showWidget.
 */
package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.midalor.sdk.MidaLor;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import com.gorillagraph.cssengine.CSSEngine;

public class WelcomeBackToastWidget extends AbsPWidgetBuilder {

	private static final String TAG = "WelcomeBackToastWidget";

	public static final String XML_RESOURCE_NAME = "WelcomeBackToastWidget.xml";
	public static final String CSS_RESOURCE_NAME = "WelcomeBackToastWidget.css";

	public static final String PEGASUS_XML_TAG = "welcome-back-toast-widget";

	private static final float VERTICAL_MARGIN = 0F;

	private CSSEngine mCssEngine;
	private View currentToastView;
	
	private String message;
	private boolean isUserName;
	
	private long mPresentationDuration;
	private long mAnimationDuration;
	
	private boolean isAnimating;
	
	public void setPresentationDuration(long presentDuration) {
		// A negative value clamps to 0, so the toast slides in and straight back out with no hold.
		if(presentDuration < 0){
			mPresentationDuration = 0;
		}
		else{
			mPresentationDuration = presentDuration;
		}
	}
	
	public void setAnimationDuration(long animationDuration) {
		mAnimationDuration = animationDuration;
	}

	private Animation getViewAnimation() {

		TranslateAnimation translateAnimation = getViewTranslateInAnimation();
		// Example: 300 ms of animation and 2400 ms of presentation give a total of 3000 ms and a
		// percentage of 0.1, so the first and last tenth of the run are the slides.
		final long totalDuration = mAnimationDuration * 2 + mPresentationDuration;
		final float animationPercentage = (float) mAnimationDuration / totalDuration;
		
		translateAnimation.setDuration(totalDuration);
		// Slide in, hold during the presentation time, then slide back out
		translateAnimation.setInterpolator(new Interpolator() {
			
			@Override
			public float getInterpolation(float input) {
				float result;
				// With that 0.1, input 0.05 gives 0.5 (halfway in), inputs from 0.1 to 0.9 give 1
				// (fully in place), and 0.95 gives 0.5 on the way out; 0 is the start position
				// below.
				if(input <= animationPercentage) {
					result = input / animationPercentage;
				} 
				else if(input <= 1 - animationPercentage) {
					result = 1;
				}
				else {
					result = (1 - input) / animationPercentage;
				}
				return result;
			}
		});
		
		return translateAnimation;
	}

	private TranslateAnimation getViewTranslateInAnimation() {

		int fromXType = TranslateAnimation.RELATIVE_TO_PARENT;
		int toXType = TranslateAnimation.RELATIVE_TO_PARENT;
		float fromYValue = 0F;
		float toYValue = 1.0F;
		int fromYType = TranslateAnimation.RELATIVE_TO_PARENT;
		int toYType = TranslateAnimation.RELATIVE_TO_SELF;
		float fromXValue = 0F;
		float toXValue = 0F;
		// The Y arguments go in as 1.0 of the parent's height for the start and 0 of the view's
		// own height for the end. The view therefore starts one parent height below its place and
		// finishes exactly in place, while X stays at 0.
		TranslateAnimation translateAnimation = new TranslateAnimation(fromXType, fromXValue, toXType, toXValue,
				fromYType, toYValue, toYType, fromYValue);
		// getViewAnimation replaces this with the full slide, hold and slide duration.
		translateAnimation.setDuration(mAnimationDuration);
		return translateAnimation;
	}
	
	public void showWidget(Context context) {
		// The flag turns true only once the animation's start callback has run.
		if(isAnimating){
			return;
		}
		
		// The banner goes on the activity the SDK manager reports as current; when there is none,
		// only an error is logged.
		Context currentActivity = MidaLor.getManager().getCurrentActivity();
		if(currentActivity == null) {
			Log.e(TAG, "A current activity is required to show a welcome toast.");
		} else {
			Object windowManagerService = currentActivity.getSystemService(Context.WINDOW_SERVICE);

			if (windowManagerService instanceof WindowManager) {
				WindowManager windowManager = (WindowManager) windowManagerService;
				WindowManager.LayoutParams params = createWindowManagerLayoutParams(currentActivity);
				
				// When this returns null no window is added, but resetPreviousBuildingResult below
				// still runs.
				currentToastView = createNewView(currentActivity);
				if(currentToastView != null) {
					if(mCssEngine != null) {
						mCssEngine.applyToHierarchy(currentToastView);
					}

					setupTextViewInsideWidget(currentToastView);

					// The window manager holds the wrapper while the inner view moves, and the
					// listener removes this same wrapper.
					FrameLayout frameLayout = new FrameLayout(currentActivity);
					frameLayout.addView(currentToastView);
					windowManager.addView(frameLayout, params);

					Animation animation = getViewAnimation();
					animation.setAnimationListener(createNewAnimationListener(windowManager, frameLayout));

					currentToastView.startAnimation(animation);
				}

				resetPreviousBuildingResult();
			}
		}
	}

	
	public void dismissWidget(){
		// Only the view from the latest showWidget call is tracked.
		if(currentToastView != null){
			currentToastView.clearAnimation();
		}
	}

	private WindowManager.LayoutParams createWindowManagerLayoutParams(Context context){
		// These flags keep the banner from taking touches or focus, so input reaches the activity
		// beneath, and keep the screen on while it shows.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | 
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
				PixelFormat.TRANSLUCENT);

		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		params.packageName = context.getPackageName();
		params.verticalMargin = VERTICAL_MARGIN;
		
		params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		return params;
	}

	

	private void setupTextViewInsideWidget(View resultView){
		
		View toastLabel = XMLSceneUtils.findXMLViewById(resultView, "toast-label");

		if(toastLabel instanceof TextView) {
			TextView toastLabelTextView = (TextView) toastLabel;
			// OR-ing keeps whatever input type the XML or CSS already set.
			toastLabelTextView.setInputType( toastLabelTextView.getInputType() | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			toastLabelTextView.setEllipsize(TextUtils.TruncateAt.END);
			
			if(isUserName){
				// The label's existing text is the template: "%@" becomes "%s", so "Welcome back,
				// %@!" with message "player1" gives "Welcome back, player1!".
				String initText = toastLabelTextView.getText().toString();
				String formattedInitText = initText.replace("%@", "%s");
				String welcomeBackText = String.format(formattedInitText, this.message);
				toastLabelTextView.setText(welcomeBackText);
			}
			else{
				toastLabelTextView.setText(this.message);
			}			
		}
	}

	private Animation.AnimationListener createNewAnimationListener(final WindowManager windowManager, final View view) {
		return new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				isAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimating = false;
				// Clearing the flag here lets the next showWidget proceed once the window is gone.
				windowManager.removeView(view);
			}
		};
	}
	
	public void setMessage(String welcomeMessage, boolean isUserNameForCurrentWidget) {
		// A different message clears the flag so the next showWidget can show a new toast while
		// the old one still runs. In that case welcomeMessage must not be null, since equals is
		// called on it.
		if(isAnimating && !welcomeMessage.equals(this.message)){
			isAnimating = false;
		}
		this.message = welcomeMessage;
		this.isUserName = isUserNameForCurrentWidget;
	}

	/**
	 * With null, the view keeps its XML styling only.
	 */
	public void setCssEngine(CSSEngine cssEngine) {
		this.mCssEngine = cssEngine;
	}
}
