/*
 * A modal scene that asks the account service to mail a password reset and then switches to an
 * "email sent" page. The page shown follows the static sHasSentEmail flag, which updatePage
 * applies and onDestroy clears. A send checks the network, validates the trimmed e-mail locally
 * and then calls SusiAPI.requestPasswordReset. Its main-thread answer shows a dialog for a
 * timeout, for no reply or for a refusal, or flips the page. Only a refusal or a success is
 * reported to the forgot-password listener.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;

import java.net.SocketTimeoutException;

/**
 * Has the account service mail a password reset to an e-mail account, then shows the "email sent"
 * page. The forgot-password listener hears the result with the e-mail address. Construction fails
 * with RaveAlreadyAuthenticatedException when a user is already authenticated.
 */
public class RaveForgotPasswordScene extends ModalWindowScene {

    /** Whether the "email sent" page is the one shown; kept until the scene closes. */
    private static boolean sHasSentEmail = false;

    /**
     * Used only to prefill the e-mail field when the view is created.
     */
    private final String mEmail;
    /**
     * May stay null; reportResult then reports nothing.
     */
    private BigFishForgotPasswordListener mForgotPasswordListener;

    /**
     * @param email the e-mail to start with, or null
     */
    public RaveForgotPasswordScene(Activity activity, String email) throws RaveAlreadyAuthenticatedException {
        super(activity);
        // Checked after super, so an authenticated player makes the constructor throw and no scene
        // is built.
        if (MidaLor.isAuthenticated()) {
            throw new RaveAlreadyAuthenticatedException();
        }
        mEmail = email;

        addOnTapListener("sendResetEmail", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAuthFlowReporting().logUserTap(getCurrentSceneName(), "send");
                sendResetEmail();
            }
        });
        addOnTapListener("returnToSignIn", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAuthFlowReporting().logUserTap(getCurrentSceneName(), "sign in");
                finish();
            }
        });
    }

    /**
     * Static, so callers can choose the page before the scene's view exists; onSceneViewCreated
     * applies the value through updatePage.
     */
    public static void setHasSentEmail(boolean hasSentEmail) {
        sHasSentEmail = hasSentEmail;
    }

    public void setForgotPasswordListener(BigFishForgotPasswordListener listener) {
        mForgotPasswordListener = listener;
    }

    @Override
    protected String getXmlResourceFileName() {
        return "ForgotPasswordScene.xml";
    }

    @Override
    protected String getCSSResourceFileName() {
        return "ForgotPasswordScene.css";
    }

    @Override
    public void onSceneViewCreated(ViewGroup contentViewGroup) {
        // E-mail keyboard without suggestions; the text is still trimmed and validated on send.
        mEmailTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // A null or empty prefill leaves whatever the field already holds.
        if (!TextUtils.isEmpty(mEmail)) {
            mEmailTextField.setText(mEmail);
        }
        updatePage();
    }

    @Override
    public void onDestroy() {
        // Cleared before the base teardown, so the next scene opened starts on the form again.
        sHasSentEmail = false;
        super.onDestroy();
    }

    private void updatePage() {
        findViewByXMLId("forgot-password-form").setVisibility(sHasSentEmail ? View.GONE : View.VISIBLE);
        findViewByXMLId("forgot-password-email-sent").setVisibility(sHasSentEmail ? View.VISIBLE : View.GONE);
    }

    private void sendResetEmail() {
        if (!MidaLor.isNetworkAvailable(getActivity())) {
            showNoConnectionDialog();
            return;
        }

        // Trimmed so that leading or trailing spaces typed with the address do not fail the
        // pattern check.
        final String email = mEmailTextField.getText().toString().trim();
        // An invalid address marks the e-mail field as in error and returns before any request, so
        // nothing is reported to the listener.
        if (email.isEmpty() || !BFIDConnectPlugin.isValidEmail(email)) {
            sHasPrimaryEmailError = true;
            mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
            updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
            getAuthFlowReporting().logSubsceneShown("signInBFG forgot password invalid email");
            return;
        }

        showRaveProgressDialog("Sending", null);
        SusiAPI.getInstance().requestPasswordReset(email, new SignInListener() {
            @Override
            public void onResponse(SignInResponse response, SocketTimeoutException exception) {
                dismissRaveProgressDialog();
                // A timeout and a missing reply only show a dialog and report nothing, so the
                // player can try again from the same form.
                if (exception != null) {
                    showServerUnavailableDialog();
                } else if (response == null) {
                    showNoConnectionDialog();
                } else if (!response.success) {
                    showErrorAlertDialog(response.getValidationText());
                    // The refusal's field messages, joined one per line, serve both as the dialog
                    // text and as the exception message; the address reported is the one typed.
                    reportResult(RaveCallbackResult.RESULT_ERROR, new RaveException(response.getValidationText()), email);
                } else {
                    sHasSentEmail = true;
                    updatePage();
                    getAuthFlowReporting().logSubsceneShown("signInBFG forgot password email sent");
                    // The address reported on success is the service's useremail from the reply,
                    // not the text typed into the field.
                    reportResult(RaveCallbackResult.RESULT_SUCCESSFUL, null, response.useremail);
                }
            }
        });
    }

    private void reportResult(RaveCallbackResult result, RaveException exception, String email) {
        if (mForgotPasswordListener != null) {
            mForgotPasswordListener.onSceneComplete(result, exception, email);
        }
    }
}
