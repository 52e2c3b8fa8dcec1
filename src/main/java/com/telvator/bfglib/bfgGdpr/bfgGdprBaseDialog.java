package com.telvator.bfglib.bfgGdpr;

import android.content.res.Configuration;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Base of GDPR dialog fragments.
 */
public class bfgGdprBaseDialog extends Fragment
{
    /** Convenience multiplier for dialogs on devices with screen layout LG */
    private static final float LG_SCREEN_MULTIPLIER = 1.1f;
    /** Convenience multiplier for dialogs on devices with screen layout XL */
    private static final float XL_SCREEN_MULTIPLIER = 1.25f;
    /** Convenience multiplier for dialogs on devices not covered above */
    private static final float DEFAULT_SCREEN_MULTIPLIER = 1.0f;

    /**
     * Returns, as a {@link Point}, the dimensions that a dialog's size/layout should take
     * @param portWidthDp the portrait width the dialog should be, in DP
     * @param portHeightDp the portrait height the dialog should be, in DP
     * @param landWidthDp the landscape width the dialog should be, in DP
     * @param landHeightDp the landscape height the dialog should be, in DP
     * @return a Point object, which is the pixel dimensions that the layout should be
     */
    @NonNull
    Point getLayoutSize(int portWidthDp, int portHeightDp, int landWidthDp, int landHeightDp)
    {
        // Get the multiplier for our dialog for this device's screen size
        float multiplier = DEFAULT_SCREEN_MULTIPLIER;
        // Only the size bits of screenLayout are compared, so the other flags packed into it are
        // ignored.
        int screenSize = getResources().getConfiguration().screenLayout;
        if ((screenSize & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
            multiplier = LG_SCREEN_MULTIPLIER;
        else if ((screenSize & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            multiplier = XL_SCREEN_MULTIPLIER;

        // Get metrics of the screen
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Calculate the size of the dialog, multiplied by the multiplier
        Point displaySize = new Point();
        // The portrait sizes are applied when the screen is wider than it is tall, and the
        // landscape sizes otherwise.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels)
        {
            // The dp value is scaled before conversion. Example: 300 dp on an XL screen becomes
            // 375 dp, which is 750 px at density 2.0. The cast truncates.
            displaySize.x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, portWidthDp*multiplier, displayMetrics);
            displaySize.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, portHeightDp*multiplier, displayMetrics);
        }
        else
        {
            displaySize.x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, landWidthDp*multiplier, displayMetrics);
            displaySize.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, landHeightDp*multiplier, displayMetrics);
        }

        return displaySize;
    }
}
