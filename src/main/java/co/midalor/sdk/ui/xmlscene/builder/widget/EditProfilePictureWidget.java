package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The player's picture in a scene; a tap on it lets the player pick another image. The picked
 * image is copied to a file of the app, whose path the listener gets; uploadPhoto makes it the
 * player's picture on the server.
 */
public class EditProfilePictureWidget extends AbsPWidgetBuilder {

    public static final String XML_RESOURCE_NAME = "EditProfilePictureWidget.xml";
    public static final String PEGASUS_XML_TAG = "edit-profile-picture-widget";

    /** The request code of the image picker the widget starts. */
    public static final int PICK_PICTURE_REQUEST_CODE = 0x5250;

    public interface ProfilePictureListener {
        /**
         * @param contentProviderUrl the path of the file holding the picked image
         */
        void profilePictureSelected(String contentProviderUrl);

        void onError(RaveException exception);
    }

    private RaveSceneContext mSceneContext;
    private ProfilePictureListener mListener;

    /**
     * The scene whose activity starts the image picker.
     */
    public void setSceneContext(RaveSceneContext sceneContext) {
        mSceneContext = sceneContext;
    }

    public void setListener(ProfilePictureListener listener) {
        mListener = listener;
    }

    @Override
    protected View createNewView(Context context) {
        View view = super.createNewView(context);
        // The view may be null, and then no click handler is set.
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The scene's context has to be an Activity. The picker's result goes to that
                    // activity's onActivityResult, which has to hand it to this widget's method.
                    Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                    ((Activity) mSceneContext.getContext()).startActivityForResult(pick, PICK_PICTURE_REQUEST_CODE);
                }
            });
        }
        return view;
    }

    /**
     * Takes the image the picker answered; other results are not the widget's.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_PICTURE_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }

        Context context = mSceneContext.getContext();
        // Each pick gets its own file in the cache directory, e.g. "profile-picture-" followed by
        // the current milliseconds.
        File picture = new File(context.getCacheDir(), "profile-picture-" + System.currentTimeMillis());
        try {
            InputStream in = context.getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(picture);
            copy(in, out);
            // The listener gets the copy's file path, not the picked URI.
            mListener.profilePictureSelected(picture.getAbsolutePath());
        } catch (IOException e) {
            mListener.onError(new RaveException(e));
        }
    }

    /**
     * Sends the image of the file as the player's picture; the current user then has its URL.
     */
    public void uploadPhoto(String path, RaveCompletionListener listener) {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        try {
            // If the file cannot be read, the listener gets the error and nothing is pushed.
            copy(new FileInputStream(path), image);
        } catch (IOException e) {
            listener.onComplete(new RaveException(e));
            return;
        }
        // The whole image is held in memory as bytes before the push.
        RaveSystemManager.getInstance().getMeManager().pushPicture(image.toByteArray(), listener);
    }

    /**
     * Copies the stream and closes both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
