package co.midalor.sdk.ui;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows whether the activity showing the SDK's scenes is started, and the scene views on screen.
 * It starts STOPPED, so the first resumed activity starts it.
 */
public class RaveSceneViewManager {

    public enum ViewManagerState {
        STOPPED,
        STARTED
    }

    private ViewManagerState mState = ViewManagerState.STOPPED;

    /** The scene views on screen, the bottom one first. */
    private final List<SceneContextView> mSceneViews = new ArrayList<SceneContextView>();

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

    public void addSceneView(SceneContextView view) {
        mSceneViews.add(view);
    }

    public void removeSceneView(SceneContextView view) {
        // A view not in the list is ignored.
        mSceneViews.remove(view);
    }

    /**
     * The top scene view that is not a dialog, or null when no scene is on screen.
     */
    public SceneContextView getTopNonDialogView() {
        // Dialogs are skipped from the top down. With [full, dialog] on screen, the full-screen
        // scene is returned.
        for (int i = mSceneViews.size() - 1; i >= 0; i--) {
            if (!mSceneViews.get(i).isDialog()) {
                return mSceneViews.get(i);
            }
        }
        return null;
    }

    /**
     * Closes every scene on screen, the top one first, as cancelled; a scene already completed is
     * not told again.
     */
    public void dismissAll() {
        // Working on a copy lets scenes leave mSceneViews while the loop runs.
        List<SceneContextView> views = new ArrayList<SceneContextView>(mSceneViews);
        for (int i = views.size() - 1; i >= 0; i--) {
            views.get(i).getSceneContext().finish(true);
        }
    }
}
