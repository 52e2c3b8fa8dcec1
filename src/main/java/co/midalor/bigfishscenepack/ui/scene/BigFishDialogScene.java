package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;

import co.midalor.sdk.RaveSceneContext;

/**
 * Base of the pack's scenes shown as a dialog over the other scenes.
 */
public abstract class BigFishDialogScene extends RaveSceneContext {

    /**
     * Hears that a dialog was closed.
     */
    public interface DismissHandler {
        /**
         * @param canceled true when the dialog was closed without its OK button
         */
        void onDismiss(boolean canceled);
    }

    /**
     * Adds no state; the activity goes to RaveSceneContext as given.
     */
    public BigFishDialogScene(Activity activity) {
        super(activity);
    }
}
