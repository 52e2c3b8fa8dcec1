/*
 * Shows a placement's button bitmap in a borderless dialog window placed over the activity, and
 * drives its animation from a handler on the main looper. show builds the dialog on first use,
 * positions the window from the bounds, shows it and then restarts the animation chain. animate
 * reschedules itself while the dialog is showing. hide and a tap cancel the pending run before
 * dismissing. The dialog and image view are built once and reused by later shows, so the bitmap is
 * read only when the dialog is first built.
 */
package com.telvator.bfglib.bfgCcs.button;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.telvator.bfglib.bfgCcs.manager.bfgCcsPlacementParam;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * The CCS button drawn in a small dialog window over the activity, at the given bounds (window
 * pixels). The window neither takes focus nor blocks touches outside it, and does not dim the
 * game. The button's animation runs on show and then every "frequency" seconds. A tap hides the
 * button and tells the tap listener.
 */
public class bfgCcsDialogButton extends bfgCcsButtonBase
{
    private static final String TAG = bfgCcsDialogButton.class.getSimpleName();

    /**
     * With CycleInterpolator(3), the 600 ms shake makes three full swings between -10 and 10
     * degrees, about 200 ms each.
     */
    private static final int SHAKE_DURATION_MS  = 600;
    private static final int BOUNCE_DURATION_MS = 800;

    private Dialog    mDialog;
    private ImageView mImageView;
    /**
     * Bound to the main looper, so every run of animate touches the image view on the UI thread.
     */
    private Handler   mHandler = new Handler(Looper.getMainLooper());

    /**
     * A single runnable instance lets removeCallbacks cancel exactly the pending run. A new
     * runnable per post could not be cancelled that way.
     */
    private final Runnable mAnimationRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            animate();
        }
    };

    public interface ShowButtonCallback
    {
        void onSuccess();
        void onFail(String message);
    }

    public bfgCcsDialogButton(Activity activity, bfgCcsPlacementParam placementParam)
    {
        super(activity, placementParam);
    }

    /**
     * Shows the button at {@code bounds} over {@code activity}, or moves it there if it is already
     * showing. Must be called on the UI thread.
     */
    public void show(Activity activity, Rect bounds, ShowButtonCallback callback)
    {
        // Stored before the checks, so getBounds reports the requested bounds even when this show
        // fails.
        mBounds = bounds;

        // isDestroyed only exists from API 17, so older versions rely on isFinishing alone.
        if (activity == null || activity.isFinishing()
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()))
        {
            callback.onFail("Unable to show CCS button - activity is finishing or destroyed");
            return;
        }

        if (mDialog == null)
        {
            createDialog(activity);
        }

        Window window = mDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // TOP|LEFT makes x and y offsets from the top-left corner. For example, bounds (100, 200,
        // 260, 280) put the window at x=100, y=200, 160 wide and 80 high.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = bounds.left;
        params.y = bounds.top;
        params.width = bounds.width();
        params.height = bounds.height();
        window.setAttributes(params);

        try
        {
            // Throws BadTokenException when the activity's window token is no longer valid. The
            // dialog stays built for a later show.
            mDialog.show();
        }
        catch (WindowManager.BadTokenException ex)
        {
            callback.onFail("Unable to show CCS button - " + ex.getMessage());
            return;
        }

        // Removing the pending run before posting keeps a second show, such as a move, from
        // starting a second chain that would animate twice as often.
        mHandler.removeCallbacks(mAnimationRunnable);
        mHandler.post(mAnimationRunnable);
        callback.onSuccess();
    }

    public boolean isShowing()
    {
        return mDialog != null && mDialog.isShowing();
    }

    public void hide()
    {
        // Removing the callback ends the rescheduled chain, and clearAnimation stops the run in
        // progress.
        mHandler.removeCallbacks(mAnimationRunnable);
        if (mImageView != null)
        {
            mImageView.clearAnimation();
        }
        if (isShowing())
        {
            mDialog.dismiss();
        }
    }

    private void createDialog(Activity activity)
    {
        mImageView = new ImageView(activity);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setImageBitmap(getPlacementParam().getCcsButtonParam().getImage());
        mImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                bfgLog.debug(TAG, "CCS button tapped for " + getPlacementParam().getPlacementName());
                // Hidden first, so isShowing is already false when the listener runs.
                hide();
                if (mTapListener != null)
                {
                    mTapListener.onCcsButtonTapped(bfgCcsDialogButton.this);
                }
            }
        });

        mDialog = new Dialog(activity, android.R.style.Theme_Panel);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(mImageView);
        // Not cancelable, so the Back key does not dismiss the button.
        mDialog.setCancelable(false);

        Window window = mDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Touches outside the button go to the game, and the game keeps the focus.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Runs the configured animation once and, with a frequency above zero, schedules the next run.
     */
    private void animate()
    {
        // Ends the chain once the dialog has been dismissed, so a late run never animates or
        // reschedules on a hidden button.
        if (!isShowing())
        {
            return;
        }

        String type = getPlacementParam().getCcsButtonParam().getAnimationTypeString();
        Animation animation = null;
        if (bfgCcsButtonParam.ANIMATION_SHAKE.equalsIgnoreCase(type))
        {
            animation = new RotateAnimation(-10, 10, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setInterpolator(new CycleInterpolator(3));
            animation.setDuration(SHAKE_DURATION_MS);
        }
        else if (bfgCcsButtonParam.ANIMATION_BOUNCE.equalsIgnoreCase(type))
        {
            animation = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
            animation.setInterpolator(new BounceInterpolator());
            animation.setDuration(BOUNCE_DURATION_MS);
        }

        // A missing or unknown type gives no animation and no rescheduling, whatever the
        // frequency.
        if (animation == null)
        {
            return;
        }
        mImageView.startAnimation(animation);

        int frequency = getPlacementParam().getCcsButtonParam().getAnimationFrequency();
        if (frequency > 0)
        {
            // The delay is computed as a long. A frequency of 5 gives 5000 ms.
            mHandler.postDelayed(mAnimationRunnable, frequency * 1000L);
        }
    }
}
