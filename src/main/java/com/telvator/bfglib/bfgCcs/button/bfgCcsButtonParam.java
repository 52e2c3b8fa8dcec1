package com.telvator.bfglib.bfgCcs.button;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONObject;

/**
 * A placement's button: the image URL and its animation, from
 * {"imageSourceURL": ..., "animation": {"type": "shake" | "bounce", "frequency": seconds}},
 * plus the bitmap once it has loaded.
 */
public class bfgCcsButtonParam
{
    private static final String TAG = bfgCcsButtonParam.class.getName();

    public static final String ANIMATION_SHAKE  = "shake";
    public static final String ANIMATION_BOUNCE = "bounce";

    private String mImageSourceUrl;
    private String mAnimationType;
    private int    mAnimationFrequency;
    /**
     * Null until setImage; the dialog button reads it once, when it first creates its dialog.
     */
    private Bitmap mImage;

    /**
     * Returns false when there is no image URL. The animation is optional.
     */
    public boolean setValuesFromJSON(JSONObject json)
    {
        // A missing key gives null; isEmpty treats null and an empty string alike.
        mImageSourceUrl = json.optString("imageSourceURL", null);
        if (TextUtils.isEmpty(mImageSourceUrl))
        {
            bfgLog.e(TAG, "Invalid CCS button - no imageSourceURL");
            return false;
        }

        // With no "animation" object, type and frequency keep their values, null and 0 on a new
        // object.
        JSONObject animation = json.optJSONObject("animation");
        if (animation != null)
        {
            mAnimationType = animation.optString("type", null);
            // A non-numeric value gives 0 (run once); a decimal such as 2.5 becomes 2.
            mAnimationFrequency = animation.optInt("frequency", 0);
        }
        return true;
    }

    public String getImageSourceUrl()
    {
        return mImageSourceUrl;
    }

    /**
     * The last path segment of the image URL, e.g. "btn1.png".
     */
    public String getImageName()
    {
        return Uri.parse(mImageSourceUrl).getLastPathSegment();
    }

    public String getAnimationTypeString()
    {
        // Matched without regard to case against ANIMATION_SHAKE and ANIMATION_BOUNCE; any other
        // value means no animation.
        return mAnimationType;
    }

    /**
     * Seconds between two runs of the animation; 0 or less runs it once.
     */
    public int getAnimationFrequency()
    {
        return mAnimationFrequency;
    }

    public Bitmap getImage()
    {
        return mImage;
    }

    public void setImage(Bitmap image)
    {
        mImage = image;
    }
}
