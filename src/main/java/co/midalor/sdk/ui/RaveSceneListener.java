package co.midalor.sdk.ui;

import co.midalor.sdk.RaveException;

/**
 * Hears once that a scene is done.
 */
public interface RaveSceneListener {

    /**
     * @param cancelled true when the scene was closed without finishing its task
     */
    void onSceneComplete(boolean cancelled, RaveException exception);
}
