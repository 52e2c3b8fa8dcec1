/*
 * Plays a full-screen sequence of branding images named in the launching intent's list; each new
 * image slides in from the right while the current one slides out to the left. The app is paused
 * on create and resumed on destroy, and destroy also posts BFGBRANDING_NOTIFICATION_COMPLETED
 * through the notification center. A runnable on mHandler drives the sequence: it calls
 * updateBitmap, and the end of each slide-in schedules it again. This goes on until the list runs
 * out, a null entry is reached, or a tap on the full-screen button ends it early.
 */
package com.telvator.bfglib;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.List;

public class bfgBrandingViewController extends bfgActivity implements View.OnClickListener,
        Animation.AnimationListener {

    private static final String TAG = bfgBrandingViewController.class.getSimpleName();
    private static final String SAVED_STATE_CURRENT_IMAGE = "SavedStateCurrentImage";
    /**
     * Both are in milliseconds: each slide lasts ANIM_TIME, and each image rests TIME_PER_IMAGE
     * before the next step. With three images the sequence takes about 500 + 1000 + 500 + 1000 +
     * 500 = 3500 ms, and the last pause ends in complete().
     */
    private static final int ANIM_TIME = 1000;
    private static final int TIME_PER_IMAGE = 500;
    public static final String BRANDING_LIST_EXTRA_KEY = "brandingList";
    public static final String BFGBRANDING_NOTIFICATION_COMPLETED = "BFGBRANDING_NOTIFICATION_COMPLETED";
    public static final String BFGBRANDING_BRANDING_RULES = "branding";

    private ImageView mCurrentImageView;
    private ImageView mPreviousImageView;
    private ImageView mNextImageView;
    private Button mKillbutton;
    private ViewGroup.LayoutParams mDefaultParams;
    private Handler mHandler;
    private List<String> mBrandinglist;
    private int mCurrentImage;
    private boolean mIsRunning = false;
    private TranslateAnimation mAnimIn;
    private TranslateAnimation mAnimOut;

    final private Runnable mUpdateBitmapRunnable = new Runnable() {
        public void run() {
            mIsRunning = true;
            updateBitmap();
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bfgManager.pauseApp();
        mCurrentImage = 0;
        // A restored index resumes the sequence where it was. Negative values are raised to 0
        // here, and values past the end are lowered below.
        if (savedInstanceState != null) {
            mCurrentImage = savedInstanceState.getInt(SAVED_STATE_CURRENT_IMAGE);
            if (mCurrentImage < 0) {
                mCurrentImage = 0;
            }
        }
        mHandler = new Handler();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mBrandinglist = (List<String>) extras.getSerializable(BRANDING_LIST_EXTRA_KEY);
        }
        if (mBrandinglist == null) {
            bfgLog.debug(TAG, "Failed to retrieve resources or branding list");
            finish();
        } else {
            // For an empty list this lowers the index to -1, so the get below throws and the catch
            // finishes the activity.
            if (mCurrentImage > (mBrandinglist.size() - 1)) {
                mCurrentImage = mBrandinglist.size() - 1;
            }
            mDefaultParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            try {
                // A null entry at the starting index ends the sequence at once.
                if (mBrandinglist.get(mCurrentImage) == null) {
                    bfgLog.debug(TAG, "Branding list contained null entry at index "
                            + mCurrentImage);
                    finish();
                    return;
                }
                try {
                    mCurrentImageView = new ImageView(this);
                    setBrandingLogo(mCurrentImageView, mCurrentImage);
                    mCurrentImageView.invalidate();
                    addContentView(mCurrentImageView, mDefaultParams);
                } catch (Exception ex) {
                    bfgLog.e(TAG, "Exception showing branding image", ex);
                }
            } catch (IndexOutOfBoundsException ex) {
                bfgLog.debug(TAG, "Branding list contains no entries");
                finish();
                return;
            }
            // The button has no background and covers the whole screen above the image, so any tap
            // reaches onClick.
            mKillbutton = new Button(this);
            mKillbutton.setBackgroundResource(0);
            mKillbutton.setOnClickListener(this);
            addContentView(mKillbutton, mDefaultParams);
            // The first step comes TIME_PER_IMAGE after creation.
            mHandler.postDelayed(mUpdateBitmapRunnable, TIME_PER_IMAGE);
        }
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(SAVED_STATE_CURRENT_IMAGE, mCurrentImage);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateBitmapRunnable);
            mHandler = null;
        }
        // The completion notice goes through postNotification with a delay of 0, so observers run
        // later on the center's looper rather than inside onDestroy. It is skipped when no center
        // exists.
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            NSNotification msg = NSNotification.notificationWithName(BFGBRANDING_NOTIFICATION_COMPLETED, null);
            nc.postNotification(msg, 0);
        }
        // This undoes the pauseApp call from onCreate, and placements stop being suppressed.
        bfgManager.resumeApp();
        bfgPlacements.sharedInstance().setSuppressPlacement(false);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only mAnimIn has this listener, so this runs once per slide. The views then shift roles:
        // the outgoing one becomes the previous view, removed on the next step, and the incoming
        // one becomes current.
        mAnimIn.reset();
        mAnimOut.reset();
        mNextImageView.setAnimation(null);
        mCurrentImageView.setAnimation(null);
        mPreviousImageView = mCurrentImageView;
        mCurrentImageView = mNextImageView;
        mNextImageView = null;
        // A null handler means the sequence was cancelled or destroyed, so no further step is
        // scheduled.
        if (mHandler != null) {
            mHandler.postDelayed(mUpdateBitmapRunnable, TIME_PER_IMAGE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    public void updateBitmap() {
        // The index is advanced first, so passing the last image, or reaching a null entry, ends
        // the sequence instead of sliding.
        mCurrentImage++;
        if (mCurrentImage >= mBrandinglist.size() || mBrandinglist.get(mCurrentImage) == null) {
            complete();
        } else {
            // The view that slid out on the last step is detached and its bitmap is released
            // before another view is added.
            if (mPreviousImageView != null) {
                ((ViewGroup) mPreviousImageView.getParent()).removeView(mPreviousImageView);
                mPreviousImageView.setImageBitmap(null);
                mPreviousImageView = null;
            }
            mNextImageView = new ImageView(this);
            setBrandingLogo(mNextImageView, mCurrentImage);
            addContentView(mNextImageView, mDefaultParams);
            ((ViewGroup) mKillbutton.getParent()).removeView(mKillbutton);
            addContentView(mKillbutton, mDefaultParams);
            // The slide distance is the display width, so the new image starts just off the right
            // edge and the current one ends just off the left edge.
            int animDistance = getWindowManager().getDefaultDisplay().getWidth();
            mAnimIn = new TranslateAnimation(animDistance, 0, 0, 0);
            mAnimIn.setDuration(ANIM_TIME);
            mAnimIn.setAnimationListener(this);
            mAnimIn.setRepeatCount(0);
            mAnimOut = new TranslateAnimation(0, -animDistance, 0, 0);
            mAnimOut.setDuration(ANIM_TIME);
            mAnimOut.setRepeatCount(0);
            mNextImageView.startAnimation(mAnimIn);
            mCurrentImageView.startAnimation(mAnimOut);
        }
    }

    public void setBrandingLogo(ImageView iv, int currentImage) {
        String imageName = mBrandinglist.get(currentImage);
        // The name bfg_logo, in any letter case, is stretched to fill the view; other images keep
        // their aspect ratio on a black background. The name is looked up as a drawable resource
        // in bfgManager's base context.
        if (imageName.equalsIgnoreCase("bfg_logo")) {
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setBackgroundColor(bfgUtils.getColorFromRes("black"));
        }
        iv.setImageResource(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", imageName));
    }

    public void complete() {
        finish();
        // Cancelling both slides stops any transition that is still running when the sequence
        // ends.
        if (mAnimIn != null) {
            mAnimIn.cancel();
        }
        if (mAnimOut != null) {
            mAnimOut.cancel();
        }
        mIsRunning = false;
    }

    @Override
    public void onClick(View v) {
        // Removing the pending step and nulling the handler stop onAnimationEnd from scheduling
        // another step after the tap.
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateBitmapRunnable);
            mHandler = null;
        }
        complete();
    }

}
