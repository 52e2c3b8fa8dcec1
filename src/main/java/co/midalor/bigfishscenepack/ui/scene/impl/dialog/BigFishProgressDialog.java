/*
 * Builds the scene's view: a translucent vertical panel holding a spinner, the message and a
 * cancel button, added to the base root view. The message and the button's visibility are kept in
 * fields, and the setters also push them to the widgets once those exist, so the setters may be
 * called before or after the view is built. The cancel handler is read only when the button is
 * tapped.
 */
package co.midalor.bigfishscenepack.ui.scene.impl.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.sdk.ui.RaveProgressDisplay;

/**
 * A spinner with a message, shown while the scenes wait for the server. Its cancel button is
 * hidden until setCancelButtonVisibility shows it; a tap on it tells the cancel handler and closes
 * the dialog as cancelled.
 */
public class BigFishProgressDialog extends BigFishDialogScene {

    private CharSequence mMessage;
    private RaveProgressDisplay.CancelHandler mCallback;
    /**
     * View.GONE hides the button and also keeps it out of the layout's space.
     */
    private int mCancelButtonVisibility = View.GONE;
    private TextView mMessageView;
    private Button mCancelButton;

    public BigFishProgressDialog(Activity activity) {
        super(activity);
    }

    @Override
    public ViewGroup createDefaultRootView() {
        // The base call makes a fresh FrameLayout root and clears the XML-id builders, so the
        // panel must be added to this returned root.
        ViewGroup rootView = super.createDefaultRootView();

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Alpha 0xCC is 204 of 255, about 80% opaque black behind the spinner and text.
        layout.setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
        layout.addView(new ProgressBar(getContext()));

        mMessageView = new TextView(getContext());
        mMessageView.setTextColor(Color.WHITE);
        // This applies a message set before the view existed. It is null if setMessage has not
        // been called yet.
        mMessageView.setText(mMessage);
        layout.addView(mMessageView);

        mCancelButton = new Button(getContext());
        mCancelButton.setText(getLocalizedString("Cancel"));
        // This applies the visibility chosen before the view was built, GONE unless changed.
        mCancelButton.setVisibility(mCancelButtonVisibility);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onCancel();
                }
                // The handler hears first. Then finish(true) hides and destroys the scene and
                // completes it as cancelled.
                finish(true);
            }
        });
        layout.addView(mCancelButton);

        rootView.addView(layout);
        return rootView;
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
        // The widget is null until createDefaultRootView runs, and the stored mMessage covers that
        // case.
        if (mMessageView != null) {
            mMessageView.setText(message);
        }
    }

    /**
     * @param callback told when the player cancels; may be null
     */
    public void setCallback(RaveProgressDisplay.CancelHandler callback) {
        mCallback = callback;
    }

    public void setCancelButtonVisibility(int visibility) {
        mCancelButtonVisibility = visibility;
        // The field is null before the view is built, and the stored visibility is applied when it
        // is.
        if (mCancelButton != null) {
            mCancelButton.setVisibility(visibility);
        }
    }
}
