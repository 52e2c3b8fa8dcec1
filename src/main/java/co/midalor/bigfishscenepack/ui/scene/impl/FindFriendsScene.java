/*
 * A modal scene that offers to connect the player's Facebook account. On creation it asks the auth
 * manager whether Facebook is connected and shows either the connect option or the "friends
 * connected" page. Tapping connect checks the network, shows a progress dialog and calls
 * MidaLor.connectTo; the scene closes on success and otherwise shows an error dialog that depends
 * on the exception. "done" just closes the scene.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.bigfishscenepack.BigFishScenePackUtils;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveAuthentication;
import co.midalor.sdk.core.RaveAuthenticationManager;

/**
 * Offers to find the player's friends by connecting their Facebook account. It completes when the
 * account gets connected, or with "done" when it was connected before; closing it cancels.
 */
public class FindFriendsScene extends ModalWindowScene {

    /**
     * Must match the name the Facebook plugin is registered under when the scene pack starts.
     */
    private static final String PROVIDER_FACEBOOK = "Facebook";

    public FindFriendsScene(Activity activity) {
        super(activity);

        addOnTapListener("findFriendsWithFacebook", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAuthFlowReporting().logUserTap("find friends", "connect to FB");
                connectToFacebook();
            }
        });
        addOnTapListener("done", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected String getXmlResourceFileName() {
        return "FindFriendsScene.xml";
    }

    @Override
    protected String getCSSResourceFileName() {
        return "FindFriendsScene.css";
    }

    /**
     * Shows the connect button, or the "connected" page when Facebook is connected already.
     */
    @Override
    public void onSceneViewCreated(ViewGroup contentViewGroup) {
        // The answer comes back asynchronously. Only the connected flag picks the page; the
        // exception is not checked. Each branch makes exactly one of the two views visible.
        RaveAuthentication.fetchConnectStateOf(PROVIDER_FACEBOOK, new RaveAuthenticationManager.RaveConnectStateListener() {
            @Override
            public void onComplete(boolean connected, String networkUserId, RaveException exception) {
                findViewByXMLId("connect-to-facebook-options").setVisibility(connected ? View.GONE : View.VISIBLE);
                findViewByXMLId("friends-connected").setVisibility(connected ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void connectToFacebook() {
        // Checked before the progress dialog opens, so no spinner is left open when there is no
        // network.
        if (!MidaLor.isNetworkAvailable(getActivity())) {
            showNoConnectionDialog();
            return;
        }

        showRaveProgressDialog("Connecting", null);
        MidaLor.connectTo(PROVIDER_FACEBOOK, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                // Dismissed first so that every branch below, including finish, starts with the
                // spinner closed.
                dismissRaveProgressDialog();
                if (exception == null) {
                    finish();
                } else if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(exception)) {
                    showNoConnectionDialog();
                } else if (exception.getErrorCode() == 442 || exception.getErrorCode() == 445) {
                    showErrorAlertDialog(getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount"));
                } else {
                    showErrorAlertDialog(exception.getMessages());
                }
            }
        });
    }
}
