package co.midalor.bigfishscenepack;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads a player's picture, from an http(s) or file:// URL, into an image view.
 */
public class BigFishProfilePictureLoader {

    private final Activity mActivity;
    private final ImageView mImageView;

    /**
     * @param imageView null when the scene shows no picture; loading then does nothing
     */
    public BigFishProfilePictureLoader(Activity activity, ImageView imageView) {
        mActivity = activity;
        mImageView = imageView;
    }

    /**
     * A null or empty URL (a player with no picture) clears the view.
     */
    public void loadProfilePicture(String url) {
        if (mImageView == null) {
            return;
        }

        if (TextUtils.isEmpty(url)) {
            Picasso.with(mActivity).cancelRequest(mImageView);
            mImageView.setImageDrawable(null);
        } else {
            Picasso.with(mActivity).load(url).into(mImageView);
        }
    }
}
