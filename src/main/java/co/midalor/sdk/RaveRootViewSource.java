package co.midalor.sdk;

import android.view.ViewGroup;

/**
 * Exposes the root view of the game to the SDK's managers.
 */
public interface RaveRootViewSource {
    ViewGroup getRootView();
}
