package co.midalor.bigfishscenepack;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.telvator.bfglib.R;

/**
 * Loads a player's picture, from an http(s) or file:// URL, into an image view. A player with no
 * picture, and a picture loading or failing to load, show the default picture.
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
     * A null or empty URL (a player with no picture) shows the default picture.
     */
    public void loadProfilePicture(String url) {
        // Without a view there is nothing to load into.
        if (mImageView == null) {
            return;
        }

        if (TextUtils.isEmpty(url)) {
            // Cancel a pending load first, so a slower request for an earlier URL cannot replace
            // the default picture.
            Picasso.with(mActivity).cancelRequest(mImageView);
            mImageView.setImageResource(R.drawable.rave_default_profile_picture);
        } else {
            // The default picture shows while loading and stays if loading fails.
            Picasso.with(mActivity).load(url).placeholder(R.drawable.rave_default_profile_picture)
                    .error(R.drawable.rave_default_profile_picture).into(mImageView);
        }
    }
}
