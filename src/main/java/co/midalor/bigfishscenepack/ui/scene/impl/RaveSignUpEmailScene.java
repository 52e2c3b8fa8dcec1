/*
 * A modal scene that signs a new e-mail account up and then signs the player in with it.
 * createAccount checks the network, the e-mail and the password length, builds BigFishSignUpData
 * and runs an age check on the birth year. An under-age player goes straight to the welcome
 * scene's failure page with no request sent. Otherwise SusiAPI.signUp runs, and a successful reply
 * is handed to the "BigFish" plugin through a one-time authenticator so that loginWith signs that
 * account in. Every result of the welcome scene is reported with this scene's sign-up data.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.net.SocketTimeoutException;
import java.util.Calendar;

/**
 * Signs a new e-mail account up: e-mail, password (5 to 12 characters), birth year and the
 * newsletter choice. A player under 13 by the birth year gets the welcome scene's COPPA failure
 * page and no account. Otherwise the account service opens the account, the player is signed in
 * with it and the welcome scene follows. The sign-up data goes with every result the flow reports.
 * Construction fails with RaveAlreadyAuthenticatedException when a user is already authenticated.
 */
public class RaveSignUpEmailScene extends ModalWindowScene {

    /**
     * Must equal BFIDConnectPlugin.KEY_NAME, the name the plugin is registered under.
     */
    private static final String PROVIDER_BIG_FISH = "BigFish";
    /**
     * Used by isOldEnough as a whole-year difference from the current calendar year.
     */
    private static final int COPPA_MINIMUM_AGE = 13;

    private final String mPrefillEmail;
    private EditText mBirthYearField;
    private CheckBox mNewsletterCheckBox;
    /**
     * Rebuilt on each attempt that passes field validation; the welcome scene's results are
     * reported with the most recent one.
     */
    private BigFishSignUpData mSignUpData;

    /**
     * @param email the e-mail to start with, or null
     */
    public RaveSignUpEmailScene(Activity activity, String email) throws RaveAlreadyAuthenticatedException {
        super(activity);
        if (MidaLor.isAuthenticated()) {
            throw new RaveAlreadyAuthenticatedException();
        }
        mPrefillEmail = email;

        addOnTapListener("createAccount", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAuthFlowReporting().logUserTap(getCurrentSceneName(), "create account");
                createAccount();
            }
        });
    }

    @Override
    protected String getXmlResourceFileName() {
        return "SignUpEmailScene.xml";
    }

    @Override
    protected String getCSSResourceFileName() {
        return "SignUpEmailScene.css";
    }

    @Override
    public void onSceneViewCreated(ViewGroup contentViewGroup) {
        // These views exist only once the scene view is built, so createAccount relies on
        // onSceneViewCreated having run.
        mBirthYearField = (EditText) findViewByXMLId("birth-year-field");
        mNewsletterCheckBox = (CheckBox) findViewByXMLId("newsletter-checkbox");

        mEmailTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mPasswordTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mBirthYearField.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (!TextUtils.isEmpty(mPrefillEmail)) {
            mEmailTextField.setText(mPrefillEmail);
        }
    }

    private void createAccount() {
        if (!MidaLor.isNetworkAvailable(getActivity())) {
            showNoConnectionDialog();
            return;
        }

        // The e-mail and password checks below do not return early, so both error dialogs can show
        // from a single tap.
        String email = mEmailTextField.getText().toString().trim();
        if (email.isEmpty() || !BFIDConnectPlugin.isValidEmail(email)) {
            sHasPrimaryEmailError = true;
            mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
            updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
            getAuthFlowReporting().logSubsceneShown("joinBFG Main invalid email");
        }

        String password = mPasswordTextField.getText().toString();
        // Accepts 5 to 12 characters inclusive: "abcd" (4) fails and a 12-character password
        // passes. The password is not trimmed.
        if (password.length() < 5 || password.length() > 12) {
            sHasPrimaryPasswordError = true;
            mInvalidPasswordErrorDialog.setVisibility(View.VISIBLE);
            updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
            getAuthFlowReporting().logSubsceneShown("joinBFG Main invalid password");
        }

        // Stops when either check above flagged its field.
        if (sHasPrimaryEmailError || sHasPrimaryPasswordError) {
            return;
        }

        mSignUpData = new BigFishSignUpData();
        mSignUpData.acceptedNewsletter = mNewsletterCheckBox.isChecked();
        mSignUpData.birthYear = mBirthYearField.getText().toString().trim();
        mSignUpData.passedCoppaCheck = isOldEnough(mSignUpData.birthYear);
        if (!mSignUpData.passedCoppaCheck) {
            // No account is opened for a player who fails the age check; the welcome scene is
            // shown with its failure page.
            showWelcomeScene(true);
            return;
        }

        showRaveProgressDialog("Creating Account", null);
        SusiAPI.getInstance().signUp(email, password, mSignUpData, new SignInListener() {
            @Override
            public void onResponse(SignInResponse response, SocketTimeoutException exception) {
                // The progress dialog is closed in each failure branch; on success it stays open
                // through signIn and is closed in the login callback.
                if (exception != null) {
                    dismissRaveProgressDialog();
                    showServerUnavailableDialog();
                } else if (response == null) {
                    dismissRaveProgressDialog();
                    showNoConnectionDialog();
                } else if (!response.success) {
                    // The service refuses an e-mail that has an account already.
                    dismissRaveProgressDialog();
                    // A refusal is shown as an e-mail error, using the secondary flag, separate
                    // from the format error above.
                    sHasSecondaryEmailError = true;
                    mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                    getAuthFlowReporting().logSubsceneShown("joinBFG Main email exists");
                } else {
                    signIn(response);
                }
            }
        });
    }

    /**
     * Signs the new account in through the "BigFish" plugin, which keeps its token and e-mail.
     */
    private void signIn(final SignInResponse response) {
        // Requires initializeScenePack to have registered a BFIDConnectPlugin under this name, or
        // the cast or the later calls fail.
        final BFIDConnectPlugin plugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(PROVIDER_BIG_FISH);
        // Clearing the kept token makes the plugin ask the authenticator below, so the new account
        // is signed in instead of a token kept earlier.
        plugin.cacheToken(null);
        plugin.setAuthenticator(new BFIDConnectPlugin.Authenticator() {
            @Override
            public void authenticate(ResultHandler handler) {
                // Answers at once with the sign-up reply; the plugin keeps the token and saves the
                // e-mail as the last one used.
                handler.onAuthenticated(response.usertoken, response.useremail, response.username);
            }
        });

        MidaLor.authenticationManager.loginWith(PROVIDER_BIG_FISH, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                // Removed on every outcome, so a later BigFish sign-in cannot reuse this sign-up's
                // reply.
                plugin.setAuthenticator(null);
                dismissRaveProgressDialog();
                if (exception != null) {
                    showErrorAlertDialog(exception.getMessages());
                } else {
                    // Cleared only after a successful login; after a failure the player can retry
                    // without typing the password again.
                    clearPassword();
                    getAuthFlowReporting().logSceneShown("joinBFG welcome");
                    showWelcomeScene(false);
                }
            }
        });
    }

    private void showWelcomeScene(boolean signUpFailed) {
        RaveWelcomeScene welcome = new RaveWelcomeScene(getActivity(), signUpFailed);
        welcome.setSceneCompleteListener(new BigFishSceneCompleteListener() {
            @Override
            public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException exception) {
                // The welcome scene's own sign-up data is ignored and this scene's mSignUpData is
                // sent instead, so the listener gets what the player entered here.
                raiseSceneCompleteEvent(result, mSignUpData, exception);
            }
        });
        welcome.show();
    }

    /**
     * 13 or older this year by the birth year; a birth year that is not a number fails.
     */
    private static boolean isOldEnough(String birthYear) {
        // If the current year is Y, a birth year of Y-13 gives 13 and passes, while Y-12 gives 12
        // and fails. A birth year later than Y gives a negative difference and fails.
        try {
            return Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birthYear) >= COPPA_MINIMUM_AGE;
        } catch (NumberFormatException e) {
            // An empty or non-numeric birth year, such as "" or "19x", counts as failing the age
            // check.
            return false;
        }
    }
}
