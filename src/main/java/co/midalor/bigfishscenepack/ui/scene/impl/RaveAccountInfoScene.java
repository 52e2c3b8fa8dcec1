/*
 * Shows a modal scene where the current user edits their screen name and profile picture and sees
 * their email address. Edits are staged in mPendingFields and flagged by mPendingSaveMode. Saving
 * validates the name, pushes a display-name change, and, when a picture was picked, uploads it and
 * reloads the user before closing. A back press while an edit is pending discards the staged
 * fields instead of closing. Between onResume and onPause the scene observes current-user changes
 * and re-renders the email label and picture; the labels are also refreshed from the server when
 * the view is built and on resume.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishProfilePictureLoader;
import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishScenePackUtils;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.xmlscene.builder.widget.EditProfilePictureWidget;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.util.XMLSceneUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * As a current-user observer, userChanged re-renders the label and picture; it is registered only
 * between onResume and onPause.
 */
public class RaveAccountInfoScene extends ModalWindowScene implements
                RaveUsersManager.RaveCurrentUserObserver {
        public static final String SCENE_NAME = "AccountInfo";
        private static final String TAG = RaveAccountInfoScene.class.getSimpleName();
        private static final String PROFILE_PICTURE_FIELD = "profilePicture";
        /**
         * Key in mPendingFields for a staged screen name, read back when the view is built.
         */
        private static final String SCREEN_NAME_FIELD = "screenName";
        private TextView mEmailAddressLabel;
        private Button mSaveAndCloseButton;
        private EditProfilePictureWidget mProfilePictureWidget;
        /**
         * Edits staged but not yet sent to the server; updateProfilePicture and saveProfile read
         * it, and only cancel clears it.
         */
        private Map<String, String> mPendingFields = new HashMap<String, String>();
        /**
         * True after a picture is picked and while a profile push is running; it is reset when the
         * push completes or on cancel, and decides whether back cancels or finishes.
         */
        private boolean mPendingSaveMode = false;
        /**
         * Returned by getXmlResourceFileName, so setXmlFilename changes which layout file the
         * scene reports.
         */
        private String xmlFilename = "AccountInfoScene.xml";

        public RaveAccountInfoScene(final Activity aContext) {
                super(aContext);

                // Registers the handlers that the XML layout refers to by name ("handleSignOut",
                // "handleSave").
                addOnTapListeners();
        }

        public void setXmlFilename(final String aXmlFilename) {
                xmlFilename = aXmlFilename;
        }

        @Override
        public void userChanged(Collection<String> aUserFields) {
                refreshControls();
        }

        @Override
        protected String getXmlResourceFileName() {
                return xmlFilename;
        }

        @Override
        protected String getCSSResourceFileName() {
                return "AccountScene.css";
        }

        @Override
        public void onSceneViewCreated(ViewGroup aRootView) {
                // Views are looked up by XML id and may be null if the layout lacks them, so each
                // use below checks for null first.
                mEmailAddressLabel = (TextView) findViewByXMLId("email-address-label");
                mSaveAndCloseButton = (Button) findViewByXMLId("save-button");
                mProfilePictureWidget = (EditProfilePictureWidget) findWidgetById("profile-picture-widget", EditProfilePictureWidget.class);
                if (mProfilePictureWidget != null) {
                        mProfilePictureWidget.setSceneContext(this);
                        // Picking a picture only stages it and shows a preview; the upload happens
                        // later in saveProfile, after the name push succeeds.
                        mProfilePictureWidget.setListener(new EditProfilePictureWidget.ProfilePictureListener() {

                                @Override
                                public void profilePictureSelected(String contentProviderUrl) {
                                        mPendingFields.put(PROFILE_PICTURE_FIELD, contentProviderUrl);
                                        mPendingSaveMode = true;
                                        updateProfilePicture();
                                }

                                @Override
                                public void onError(RaveException exception) {
                                        // No-network errors show the connection dialog; other
                                        // errors show their messages, and a null exception shows
                                        // nothing because it is neither no-network nor non-null.
                                        if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(exception)) {
                                                showNoConnectionDialog();
                                        } else {
                                                if (exception != null) {
                                                        showErrorAlertDialog(exception.getMessages());
                                                }
                                        }
                                }
                        });
                }

                if (mEmailTextField != null) {
                        // Plain text with the email-address variation and suggestions turned off.
                        mEmailTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        // Stops the keyboard from replacing the screen with its full-screen
                        // extract editor, for example in landscape.
                        mEmailTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                        mEmailTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                                @Override
                                public boolean onEditorAction(TextView aV, int aActionId, KeyEvent aEvent) {
                                        // Enter on a hardware key (its key-down only) or the IME
                                        // Done action triggers the same path as tapping save.
                                        // Returning false lets the default editor handling still run.
                                        if ((aEvent != null && (aEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) && aEvent.getAction() == KeyEvent.ACTION_DOWN) || (aActionId == EditorInfo.IME_ACTION_DONE)) {
                                                if (mSaveAndCloseButton != null) {
                                                        mSaveAndCloseButton.performClick();
                                                }
                                        }

                                        return false;
                                }
                        });

                        // Set values
                        String login = null;
                        // Pre-fills the current display name and puts the cursor at its end; with
                        // no user or an empty name the field is cleared.
                        if (MidaLor.getCurrentUser() != null) {
                                login = MidaLor.getCurrentUser().getDisplayName();
                        }

                        if (!TextUtils.isEmpty(login)) {
                                mEmailTextField.setText(login);
                                mEmailTextField.setSelection(login.length());
                        } else {
                                mEmailTextField.setText("");
                        }

                        // Check for a pending field and update for that
                        if (mPendingFields.get(SCREEN_NAME_FIELD) != null) {
                                String pendingScreenName = mPendingFields.get(SCREEN_NAME_FIELD);
                                if (!TextUtils.isEmpty(pendingScreenName)) {
                                        mEmailTextField.setText(pendingScreenName);
                                        mEmailTextField.setSelection(pendingScreenName.length());
                                }
                        }
                }

                // Renders right away from the cached user, then asks the server for fresh user
                // data and re-renders the label when the request ends, whether or not it failed.
                updateLabels();
                updateProfilePicture();

                MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
                        @Override
                        public void onComplete(RaveException exception) {
                                updateLabels();
                        }
                });

                addAutomationSupport();

        }

        private void addOnTapListeners() {

                // Opens the sign-out scene: on success this scene closes, on error the result is
                // passed to this scene's own listener, and any other result leaves this scene
                // open.
                addOnTapListener("handleSignOut", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                getAuthFlowReporting().logUserTap("sign out");

                                final RaveSignOutScene scene = new RaveSignOutScene(getActivity());

                                scene.setSceneCompleteListener(new BigFishSceneCompleteListener() {
                                        @Override
                                        public void onSceneComplete(RaveCallbackResult resultCode, BigFishSignUpData signUpData, RaveException exception) {
                                                switch (resultCode) {
                                                case RESULT_SUCCESSFUL:
                                                        finish();
                                                        break;

                                                case RESULT_ERROR:
                                                        raiseSceneCompleteEvent(resultCode, signUpData, exception);
                                                        break;

                                                default:
                                                        break;
                                                }
                                        }
                                });
                                getAuthFlowReporting().logSceneShown("sign out");
                                scene.show();
                        }
                });

                // Built through getSaveListener so a subclass can swap in its own save behaviour.
                addOnTapListener("handleSave", getSaveListener());
        }

        protected View.OnClickListener getSaveListener() {
                return new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                getAuthFlowReporting().logUserTap("profile", "save");
                                save();
                        }
                };
        }

        @Override
        public void onBackPressed() {
                // With staged or in-flight edits, back only discards the staged fields and stays
                // open; otherwise it closes the scene.
                if (mPendingSaveMode) {
                        cancel();
                } else {
                        finish();
                }
        }

        private void save() {
                // Without an internet connection, show the no-connection dialog
                if (!MidaLor.isNetworkAvailable(getActivity())) {
                        showNoConnectionDialog();
                } else {
                        RaveUser user = MidaLor.usersManager.getCurrent();

                        String newScreenName = mEmailTextField.getText().toString().trim();
                        // Accepts a trimmed name if it equals the current display name ignoring
                        // case, or is 4 to 16 characters long. For example "Bob" (3) is rejected
                        // unless it is already the name, and "Bobby" (5) is accepted. A guest who
                        // leaves the name empty just closes the scene, while an empty name for a
                        // non-guest falls through to the error. A null display name never matches,
                        // so only the length rule applies.
                        if (user.isGuest() && newScreenName.isEmpty()) {
                                finish();
                        } else if (newScreenName.equalsIgnoreCase(MidaLor.getCurrentUser().getDisplayName()) || (newScreenName.length() >= 4 && newScreenName.length() <= 16)) {
                                // Push the new screen name to the server
                                saveProfile();
                        } else {
                                // Show error dialog saying screen name has to be between 4-16 characters
                                sHasPrimaryEmailError = true;
                                if (mInvalidEmailErrorDialog != null) {
                                        mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
                                }
                                updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                        }
                }

        }

        private void saveProfile() {
                // Check for internet connection up front
                if (!MidaLor.isNetworkAvailable(getContext())) {
                        RaveLog.e(TAG, "Unable to update profile. Device has no internet connection");
                        showNoConnectionDialog();
                } else {
                        RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();

                        String screenName = mEmailTextField.getText().toString().trim();
                        if (!TextUtils.isEmpty(screenName)) {
                                changes.setDisplayName(screenName);
                        }

                        // Set before the push so that back during the save cancels instead of
                        // closing.
                        mPendingSaveMode = true;

                        showRaveProgressDialog("Saving Profile", null);

                        // On completion the pending flag and progress dialog are cleared first,
                        // whatever the outcome.
                        MidaLor.usersManager.pushUserChanges(changes, new RaveCompletionListener() {
                                @Override
                                public void onComplete(RaveException exception) {
                                        mPendingSaveMode = false;

                                        dismissRaveProgressDialog();

                                        if (exception != null) {
                                                if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(exception)) {
                                                        showNoConnectionDialog();
                                                } else {
                                                        // For error code 440, a message containing "email"
                                                        // shows the localized RSEmailNotUnique text (only
                                                        // the first match, because of the break). Otherwise
                                                        // the exception's localized message is shown.
                                                        if (exception.getErrorCode() == 440) {
                                                                boolean showedSpecialError = false;
                                                                String[] errorMessages = exception.getMessages();
                                                                for (String message : errorMessages) {
                                                                        if (message.contains("email")) {
                                                                                showErrorAlertDialog(getLocalizedString("RSEmailNotUnique"));
                                                                                showedSpecialError = true;
                                                                                break;
                                                                        }
                                                                }

                                                                if (!showedSpecialError) {
                                                                        showErrorAlertDialog(exception.getLocalizedMessage());
                                                                }
                                                        } else {
                                                                showErrorAlertDialog(exception.getLocalizedMessage());
                                                        }
                                                }

                                                revertUser();
                                        } else {
                                                // After the name push succeeds, a staged picture is
                                                // uploaded next; the same progress display is reused
                                                // and its text is changed through
                                                // MidaLor.getProgress() rather than opening another
                                                // dialog.
                                                if (mPendingFields.containsKey(PROFILE_PICTURE_FIELD)) {
                                                        showRaveProgressDialog("Uploading Profile Picture", null);
                                                        mProfilePictureWidget.uploadPhoto(mPendingFields.get(PROFILE_PICTURE_FIELD), new RaveCompletionListener() {
                                                                @Override
                                                                public void onComplete(RaveException exception) {
                                                                        // An upload failure dismisses the progress and keeps
                                                                        // the scene open; the user is not reloaded.
                                                                        if (exception != null) {
                                                                                dismissRaveProgressDialog();
                                                                                if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(exception)) {
                                                                                        showNoConnectionDialog();
                                                                                } else {
                                                                                        showErrorAlertDialog(exception.getLocalizedMessage());
                                                                                }
                                                                        } else {
                                                                                MidaLor.getProgress().setMessage("Updating Profile");
                                                                                // After a successful upload the user is reloaded so
                                                                                // that getPictureURL reflects the new picture before
                                                                                // the preview is redrawn and the scene closes.
                                                                                MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
                                                                                        @Override
                                                                                        public void onComplete(RaveException exception) {
                                                                                                dismissRaveProgressDialog();
                                                                                                if (exception == null) {
                                                                                                        updateProfilePicture();
                                                                                                        finishFlow();
                                                                                                } else if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(exception)) {
                                                                                                        showNoConnectionDialog();
                                                                                                } else {
                                                                                                        showErrorAlertDialog(exception.getLocalizedMessage());
                                                                                                }
                                                                                        }
                                                                                });
                                                                        }
                                                                }
                                                        });
                                                } else {
                                                        // Without a staged picture, a successful name push
                                                        // closes the scene at once.
                                                        finishFlow();
                                                }
                                        }
                                }
                        });

                }
        }

        private void finishFlow() {
                finish();
        }

        private void revertUser() {
                // TODO: Determine how to revert changes
        }

        /**
         * Discards staged edits and re-renders the label. The picture is redrawn only if one was
         * staged, which drops the preview in favour of the user's current picture. Focus and the
         * soft keyboard are then cleared; the text typed into the field is left as is.
         */
        private void cancel() {
                mPendingSaveMode = false;
                boolean shouldUpdateProfilePicture = false;
                if (mPendingFields.containsKey(PROFILE_PICTURE_FIELD)) {
                        shouldUpdateProfilePicture = true;
                }
                mPendingFields.clear();
                updateLabels();
                if (shouldUpdateProfilePicture) {
                        updateProfilePicture();
                }
                clearFocus();
                closeSoftKeyboard();
        }

        @Override
        public void onDestroy() {
                super.onDestroy();
        }

        @Override
        public void onResume() {
                super.onResume();

                // Paired with removeCurrentUserObserver in onPause so that userChanged does not
                // fire while the scene is paused.
                MidaLor.usersManager.addCurrentUserObserver(this);

                refreshControls();

                // Check to see if we need/want to get updated user information
                updateUserInfo();
        }

        @Override
        public void onPause() {
                RaveLog.i(TAG, "onPause");
                super.onPause();

                MidaLor.usersManager.removeCurrentUserObserver(this);

                // Clears the authenticator on the connect plugin registered as "BigFish"; the cast
                // requires that plugin to be a BFIDConnectPlugin.
                BFIDConnectPlugin connectPlugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
                if (connectPlugin != null) {
                        connectPlugin.setAuthenticator(null);
                }
        }

        private void updateUserInfo() {
                // Runs on the UI thread because it shows and dismisses dialogs and updates views.
                getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                if (MidaLor.isLoggedIn()) {
                                        // The progress dialog is shown only if the scene is still
                                        // open, the network is up, and the user is missing or not
                                        // a guest; guests are refreshed without a visible dialog.
                                        if (!isFinished() && ((MidaLor.getCurrentUser() == null) || (!MidaLor.getCurrentUser().isGuest())) && MidaLor.isNetworkAvailable(getActivity())) {
                                                showRaveProgressDialog("Getting user info", new RaveProgressDisplay.CancelHandler() {

                                                        @Override
                                                        public void onCancel() {
                                                        }
                                                });
                                        }

                                        // The user is refreshed whenever someone is logged in,
                                        // even offline. On completion an error is only logged, and
                                        // success re-renders the controls.
                                        MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
                                                @Override
                                                public void onComplete(RaveException ex) {
                                                        dismissRaveProgressDialog();

                                                        if (ex != null) {
                                                                RaveLog.e(TAG, "Error - " + ex.getMessage(), ex);
                                                        } else {
                                                                refreshControls();
                                                        }
                                                }
                                        });

                                        // Renders from cached data right away when online, without
                                        // waiting for the server response.
                                        if (MidaLor.isNetworkAvailable(getActivity())) {
                                                refreshControls();
                                        }
                                } else {
                                        // When nobody is logged in only the label is refreshed.
                                        updateLabels();
                                }
                        }
                });
        }

        /**
         * Indicates user info was updated. This can be triggered by a server operation, a resume, etc.
         */
        private void refreshControls() {
                // Update the labels
                updateLabels();

                // Update the profile picture
                updateProfilePicture();
        }

        /**
         * Updates controls with data from the current user
         */
        public void updateLabels() {
                // When there is no current user, the label keeps whatever text it already had.
                if (mEmailAddressLabel != null) {
                        if (MidaLor.getCurrentUser() != null) {
                                mEmailAddressLabel.setText(MidaLor.getCurrentUser().getEmail());
                        }
                }
        }

        /**
         * Updates the profile picture view with the pending picture or the current user's picture
         */
        private void updateProfilePicture() {
                // Skipped once the scene is finished or when there is no widget or user, so late
                // callbacks do not touch views that are gone.
                if (!isFinished()) {
                        if (mProfilePictureWidget != null) {
                                if (MidaLor.getCurrentUser() != null) {
                                        // The image view is found inside the widget's built view,
                                        // not in the scene's root.
                                        ImageView profilePictureView = (ImageView) XMLSceneUtils.findXMLViewById(mProfilePictureWidget.getBuildingResultResult().view,
                                                        "primary-profile-picture-view");

                                        String profilePictureUrl = null;
                                        if (mPendingFields.containsKey(PROFILE_PICTURE_FIELD)) {
                                                profilePictureUrl = "file://" + mPendingFields.get(PROFILE_PICTURE_FIELD);
                                        }

                                        if (profilePictureUrl == null) {
                                                profilePictureUrl = MidaLor.getCurrentUser().getPictureURL();
                                        }

                                        try {

                                                // A new loader is made for each render; a
                                                // RaveException from it is only printed, so the view
                                                // keeps its previous image.
                                                BigFishProfilePictureLoader profPicLoader = new BigFishProfilePictureLoader(getActivity(), profilePictureView);
                                                profPicLoader.loadProfilePicture(profilePictureUrl);
                                        } catch (RaveException e) {
                                                e.printStackTrace();
                                        }
                                }
                        }
                }
        }

        @Override
        public void onActivityResult(final int aRequestCode, final int aResultCode, final Intent aData) {
                // Handle capturing profile image
                if (mProfilePictureWidget != null) {
                        // The widget sees the activity result first, so a captured or chosen image
                        // can reach profilePictureSelected before the superclass handles the
                        // result.
                        mProfilePictureWidget.onActivityResult(aRequestCode, aResultCode, aData);
                }

                super.onActivityResult(aRequestCode, aResultCode, aData);
        }

        private void addAutomationSupport() {

        }

}
