package co.midalor.sdk.ui;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSceneContext;

/**
 * Holds a scene's view over the content of an activity: full screen, taking every touch, or, as a
 * dialog, placed by its scene layout params over the scenes under it. The scene's view is built
 * when it is shown, then the scene is started and resumed.
 */
public class SceneContextView extends FrameLayout {

    private final Activity mActivity;
    private RaveSceneContext mSceneContext;
    private boolean mIsDialog;
    /**
     * When no params are set, the scene fills the activity.
     */
    private FrameLayout.LayoutParams mSceneLayoutParams =
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    public SceneContextView(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    public void setIsDialog(boolean isDialog) {
        mIsDialog = isDialog;
    }

    public boolean isDialog() {
        return mIsDialog;
    }

    public void setSceneContext(RaveSceneContext sceneContext) {
        mSceneContext = sceneContext;
    }

    public RaveSceneContext getSceneContext() {
        return mSceneContext;
    }

    public void setSceneLayoutParams(FrameLayout.LayoutParams params) {
        mSceneLayoutParams = params;
    }

    public void show() {
        // A full-screen scene takes the touches meant for the views under it.
        setClickable(!mIsDialog);
        // The holder is added to the activity and listed first. The scene's root view then goes
        // inside it.
        mActivity.addContentView(this, mSceneLayoutParams);
        MidaLor.getManager().getSceneViewManager().addSceneView(this);

        // The root view must exist before onViewAdded. Start comes before resume, in activity
        // lifecycle order.
        addView(mSceneContext.createDefaultRootView());
        mSceneContext.onViewAdded();
        mSceneContext.onStart();
        mSceneContext.onResume();
    }

    /**
     * Takes the view off the screen.
     */
    public void hide() {
        // The parent check lets hide run for a view that was never shown or already removed.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        MidaLor.getManager().getSceneViewManager().removeSceneView(this);
    }

    public boolean isInWindow() {
        // View.isAttachedToWindow exists from API level 19.
        return isAttachedToWindow();
    }
}
