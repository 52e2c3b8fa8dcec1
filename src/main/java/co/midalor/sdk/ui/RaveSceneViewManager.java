package co.midalor.sdk.ui;

import android.app.Activity;
import android.content.Context;

/**
 * Follows whether the activity showing the SDK's scenes is started. It starts STOPPED, so the
 * first resumed activity starts it.
 */
public class RaveSceneViewManager {

    public enum ViewManagerState {
        STOPPED,
        STARTED
    }

    private ViewManagerState mState = ViewManagerState.STOPPED;

    public RaveSceneViewManager(Context context) {
    }

    public ViewManagerState getState() {
        return mState;
    }

    public void onStart(Activity activity) {
        mState = ViewManagerState.STARTED;
    }

    public void onStop() {
        mState = ViewManagerState.STOPPED;
    }
}
