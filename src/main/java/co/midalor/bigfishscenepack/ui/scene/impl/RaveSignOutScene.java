package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.bigfishscenepack.BigFishScenePackUtils;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

/**
 * Asks the player to confirm signing out, then signs out: every sign-in plugin forgets its token
 * and the device gets a new guest session. Reports RESULT_SUCCESSFUL when signed out,
 * RESULT_ERROR when the sign-out failed and RESULT_CANCELED when the player went back.
 */
public class RaveSignOutScene extends ModalWindowScene {

    public RaveSignOutScene(Activity activity) {
        super(activity);

        addOnTapListener("signOut", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAuthFlowReporting().logUserTap(getCurrentSceneName(), "sign out");
                signOut();
            }
        });
    }

    @Override
    protected String getXmlResourceFileName() {
        return "SignOutScene.xml";
    }

    @Override
    protected String getCSSResourceFileName() {
        return "SignOutScene.css";
    }

    /**
     * Nothing to set up; the scene shows its layout as loaded.
     */
    @Override
    public void onSceneViewCreated(ViewGroup contentViewGroup) {
    }

    private void signOut() {
        // Checked before the progress dialog, so no dialog is left up while offline.
        if (!MidaLor.isNetworkAvailable(getActivity())) {
            showNoConnectionDialog();
            return;
        }

        showRaveProgressDialog("Signing Out", null);
        MidaLor.authenticationManager.logOut(new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                dismissRaveProgressDialog();
                // On success the scene finishes; no error is raised here.
                if (exception == null) {
                    finish();
                } else if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(exception)) {
                    showNoConnectionDialog();
                } else {
                    // The error is raised before finish, so the listener hears RESULT_ERROR and
                    // not only the close.
                    raiseSceneCompleteEvent(RaveCallbackResult.RESULT_ERROR, null, exception);
                    finish();
                }
            }
        });
    }
}
