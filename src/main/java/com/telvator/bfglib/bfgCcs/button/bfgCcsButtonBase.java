package com.telvator.bfglib.bfgCcs.button;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import com.telvator.bfglib.bfgCcs.manager.bfgCcsPlacementParam;

import java.lang.ref.WeakReference;

/**
 * A CCS button on one activity, for one placement. The activity is held weakly; the bounds are
 * those of the last show and stay set after the button is hidden, so it can be shown again there.
 */
public abstract class bfgCcsButtonBase
{
    /**
     * Held weakly so a button kept past its activity does not keep the activity in memory;
     * getContext then returns null.
     */
    private final WeakReference<Activity> mActivityRef;
    private final bfgCcsPlacementParam    mPlacementParam;
    /**
     * Null until set; callers check before telling it.
     */
    protected bfgCcsButtonTapListener     mTapListener;
    /**
     * Null until a subclass records the first show.
     */
    protected Rect                        mBounds;

    protected bfgCcsButtonBase(Activity activity, bfgCcsPlacementParam placementParam)
    {
        mActivityRef = new WeakReference<>(activity);
        mPlacementParam = placementParam;
    }

    /**
     * The activity the button belongs to, or null once it is gone.
     */
    public Context getContext()
    {
        return mActivityRef.get();
    }

    public bfgCcsPlacementParam getPlacementParam()
    {
        return mPlacementParam;
    }

    public Rect getBounds()
    {
        return mBounds;
    }

    public void setOnTapListener(bfgCcsButtonTapListener listener)
    {
        mTapListener = listener;
    }
}
