/*
 * Shows an authentication home screen with email sign-up, email login, and Facebook or Google
 * login, and routes each result to a welcome scene or an error dialog. Tap handlers registered in
 * the constructor either open the email sign-up or login scene, or start a third-party login whose
 * callback feeds onLoginWidgetCompletion. That method acts only while activities are resumed;
 * otherwise it saves the result and sets a static pending flag, which onResume reads to replay the
 * completion. Two static flags, shared by every instance, record whether a login is under way and
 * whether a replay is pending, while mPostLoginDone keeps the welcome scene from opening twice
 * until onStart clears it. Any path that finds the user already authenticated goes through
 * invalidStateExitToWelcome, which picks the welcome variant from the current plugin or dismisses
 * everything.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishScenePackUtils;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.HtmlTextView;
import com.telvator.bfglib.bfgutils.bfgLog;

public class RaveAuthHomeScene extends ModalWindowScene {
    
    /* Begin of Constants */
    
    private static final String CSS_RESOURCE_FILE_NAME = "AuthHomeScene.css";
    private static final String XML_RESOURCE_FILE_NAME = "AuthHomeScene.xml";
    
    private static final String SCENE_NAME = "RaveAuthHomeScene";
    private static final String TAG = RaveAuthHomeScene.class.getSimpleName();
    
    /**
     * Plugin key compared in doPostLogin and passed to getConnectPlugin when logging out in the
     * account-conflict branch of onLoginWidgetCompletion.
     */
    private static final String PROVIDER_BIG_FISH = "BigFish";
    /**
     * Event names under which initializeEventListeners registers one tap handler each.
     */
    private static final String BFG_LOGIN_WITH_FACEBOOK_EVENT = "signInWithFacebook";
    private static final String BFG_LOGIN_WITH_GOOGLE_EVENT = "signInWithGooglePlus";
    private static final String BFG_LOGIN_WITH_EMAIL_EVENT = "handleSignIn";
    private static final String BFG_REGISTER_WITH_EMAIL_EVENT = "handleSignUp";

    /* End of Constants */
    
    
    /* Begin of private static members */
    
    private static boolean sWelcomeSceneNavigationPending = false;
    /**
     * Set by onStartUserLogin and cleared by the third-party completion callbacks or by the
     * delayed runnable in onResume; being static, it outlives this instance, so a scene resumed
     * after leaving mid-login still sees the flow as started.
     */
    private static boolean sLoginFlowInitiated = false;
    
    /* End of private static members */
    
    private final Handler mHandler = new Handler();

    /**
     * Both stay null when either Google container is missing from the layout, and
     * mGoogleLoginButton is bound only when Google login is enabled, so every use null-checks
     * them.
     */
    private Button mFacebookLoginButton;
    private Button mGoogleLoginButton;
    
    /**
     * Guards doPostLogin so at most one welcome scene opens per start; cleared in onStart and in
     * invalidStateExitToWelcome.
     */
    private boolean mPostLoginDone = false;
    
    public RaveAuthHomeScene(Activity activity) {
        super(activity);

        // Tap handlers are registered once per instance here, not on each view creation or resume.
        initializeEventListeners();
    }
    
    @Override
    protected String getXmlResourceFileName() {
        return XML_RESOURCE_FILE_NAME;
    }
    
    @Override
    protected String getCSSResourceFileName() {
        return CSS_RESOURCE_FILE_NAME;
    }

    @Override
    public void onSceneViewCreated(ViewGroup sceneRootView) {
        // The layout has two alternative containers; exactly one is made visible, and the Facebook
        // button is looked up by the id belonging to that variant. If either container is absent,
        // neither is touched and no button is bound.
        View google_login_enabled_container = findViewByXMLId("google-enabled");
        View google_login_disabled_container = findViewByXMLId("google-disabled");
  
        if ((google_login_enabled_container != null) && (google_login_disabled_container != null)) {
            if (hasEnabledGoogleLogin()) {
                google_login_enabled_container.setVisibility(View.VISIBLE);
                google_login_disabled_container.setVisibility(View.GONE);
                mFacebookLoginButton = (Button) findViewByXMLId("facebook-button-google-enabled");
                mGoogleLoginButton = (Button) findViewByXMLId("google-white-button");
            } else {
                google_login_enabled_container.setVisibility(View.GONE);
                google_login_disabled_container.setVisibility(View.VISIBLE);
                mFacebookLoginButton = (Button) findViewByXMLId("facebook-button-google-disabled");
            }
        }
        
        addAutomationSupport();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The terms and privacy link callback is attached again on each resume.
        final CharSequence locPrivacyAndTos = getLocalizedString("BFTermsAndPrivacy");
        interceptTosPrivacy("privacy-statement", locPrivacyAndTos);

        // Read before branching; the pending branch below replays a completion only when this key
        // is non-empty.
        final String pluginKeyName = getPluginKeyNameInstance();

        //if the login flow has been initiated but we're not pending navigation to the welcome scene,
        //show the cancel button again 4s after resuming the scene and reset the login flag.
        if (sLoginFlowInitiated && !sWelcomeSceneNavigationPending) {
            // Example: the user leaves during a Facebook login and comes back without a result;
            // after BFG_PROGRESS_DIALOG_LOCK_TIMEOUT the cancel button shows and the flag is
            // cleared, so a later resume does not schedule this again.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCancelButtonVisibility(View.VISIBLE);
                    sLoginFlowInitiated = false;
                }
                
            }, BFG_PROGRESS_DIALOG_LOCK_TIMEOUT);
        } else if (sWelcomeSceneNavigationPending && !TextUtils.isEmpty(pluginKeyName)) {
            // finish the pending login completion shortly after resuming
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If activities are still not resumed when this runs, onLoginWidgetCompletion
                    // saves the state again and keeps the pending flag set.
                    onLoginWidgetCompletion(pluginKeyName, getExceptionInstance());
                }
                
            }, BFG_DELAYED_APP_FOREGROUND_OFFSET);
            
        } else if (MidaLor.isAuthenticated()) {
            // whenever this scene is shown while we're already logged in, just dismiss.
            dismissAll();
        }
        // Runs on every branch, so buttons disabled by a tap whose callback never returned become
        // usable again.
        enableLoginOptions();
    }
    
    //hook up with auto-link to ToS/Privacy
    private void interceptTosPrivacy(String elementId, CharSequence text) {
        // Does nothing when the element is not in the layout.
        TextView tv = (TextView) findViewByXMLId(elementId);
        if (tv != null) {
            HtmlTextView.prepareTextView(tv, new HtmlTextView.Callback() {

                @Override
                public boolean onClick(View v, String url) {
                    // Only the path of the tapped link is compared, ignoring case, so scheme and
                    // host do not matter; true marks the tap handled, false reports it unhandled
                    // to HtmlTextView.
                    if (url != null) {
                        Uri intentUri = Uri.parse(url);
                        String path = intentUri.getPath();
                        Uri expectedUri = Uri.parse("http://www.studio.example" +
                                "/company/privacy.html");
                        if (path.equalsIgnoreCase(expectedUri.getPath())) {
                            getAuthFlowReporting().logUserTap(getCurrentSceneName(), "privacy policy");
                            bfgManager.sharedInstance().showPrivacy();
                            return true;
                        }
                        expectedUri = Uri.parse("http://www.studio.example" +
                                "/company/terms.html");
                        if (path.equalsIgnoreCase(expectedUri.getPath())) {
                            getAuthFlowReporting().logUserTap(getCurrentSceneName(), "tos");
                            bfgManager.sharedInstance().showTerms();
                            return true;
                        }
                    }

                    return false;
                }

            }, text);
        }
    }
    
    private void onLoginWidgetCompletion(final String pluginKeyName, RaveException exception) {
        // Both branches clear or set the pending flag, so a replay from onResume that finds
        // activities resumed ends the pending state.
        if (bfgManagerInternal.activitiesStateResumed()) {
            sWelcomeSceneNavigationPending = false;
            
            if (exception == null) {
                doPostLogin(pluginKeyName);
            } else if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(exception)) {
                // Shown through the handler instead of inline, so the dialog is created on the
                // next turn of the handler's looper.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorAlertDialog(getActivity().getString(R.string.error_no_network_dialog_message));
                    }
                });
            } else if (exception instanceof RaveCanceledException) {
                // Cancellation only logs; the caller has already re-enabled the buttons.
                bfgLog.debug(TAG, "Login using " + pluginKeyName + " cancelled by user");
            } else if (exception instanceof RavePluginConfigurationException) {
                bfgLog.e(TAG, "RavePluginConfigurationException: " + exception.getMessage());
                String msg = getLocalizedString(BFG_GENERIC_AUTH_EXCEPTION_DISPLAY_MESSAGE_KEY);
                showErrorAlertDialog(msg);
            } else if (isRaveAlreadyAuthenticatedCause(exception)) {
                // An already-authenticated result is routed to the welcome scene matching the
                // plugin that is currently signed in.
                invalidStateExitToWelcome();
            } else if (exception.getErrorCode() == 442
                    || exception.getErrorCode() == 445) {
                // For error codes 442 and 445, once the dialog closes, whether or not the user
                // canceled it, the scene is freed, the PROVIDER_BIG_FISH connect plugin is logged
                // out, and the welcome flow continues with the original key.
                BigFishDialogScene.DismissHandler dismissHandler = new BigFishDialogScene.DismissHandler() {
                    @Override
                    public void onDismiss(boolean canceledByUser) {
                        setSceneIsBusy(false);
                        MidaLor.authenticationManager.getConnectPlugin(RaveAuthHomeScene.PROVIDER_BIG_FISH).logOut();
                        doPostLogin(pluginKeyName);
                    }
                };
                String msg = getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount");
                showErrorAlertDialog(dismissHandler, msg);
            } else {
                // Any remaining error gets the generic localized message.
                showErrorAlertDialog(getLocalizedString(BFG_GENERIC_AUTH_EXCEPTION_DISPLAY_MESSAGE_KEY));
            }
            
        } else {
            sWelcomeSceneNavigationPending = true;
            // Stores key and exception so onResume can replay this call once the app is in front
            // again.
            saveRaveInstanceState(pluginKeyName, exception);
        }
    }

    private void doPostLogin(String pluginId) {
        // Example: a replayed completion and a direct callback may both arrive; the second finds
        // mPostLoginDone true and shows nothing. Plugin ids other than the three below skip
        // reporting but still open the welcome scene.
        if (!mPostLoginDone) {
            if (pluginId.equals(PROVIDER_BIG_FISH)) {
                getAuthFlowReporting().logSceneShown( "joinBFG welcome" );
            } else if (pluginId.equals("Facebook")) {
                getAuthFlowReporting().logSceneShown( "FB welcome" );
            } else if (pluginId.equals("Google+")) {
                getAuthFlowReporting().logSceneShown( "Google welcome" );
            }
            RaveWelcomeScene welcome = new RaveWelcomeScene(getActivity());
            welcome.setSceneCompleteListener(getDefaultSceneCompleteListener());
            welcome.show();
            // Set after show, so a later call on this instance is a no-op until onStart or
            // invalidStateExitToWelcome resets it.
            mPostLoginDone = true;
        }
    }
    
    /* Begin of event handlers */
    
    private void initializeEventListeners() {
        addOnTapListener(RaveAuthHomeScene.BFG_REGISTER_WITH_EMAIL_EVENT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every handler checks authentication first and sends an authenticated user to the
                // matching welcome scene instead.
                if (MidaLor.isAuthenticated()) {
                    bfgLog.e(TAG, "Invalid attempt to create a Big Fish account. User is already authenticated");
                    invalidStateExitToWelcome();
                } else {
                    getAuthFlowReporting().logUserTap( "authStart", "register with email" );
                    try {
                        // The null second argument is passed as is.
                        RaveSignUpEmailScene registrationScene = new RaveSignUpEmailScene(getActivity(), null);
                        registrationScene.setSceneCompleteListener(getDefaultSceneCompleteListener());
                        getAuthFlowReporting().logSceneShown("joinBFG Main");
                        registrationScene.show();
                    } catch (RaveAlreadyAuthenticatedException e) {
                        bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
                        invalidStateExitToWelcome();
                    } catch (Exception e) {
                        // An exception whose cause is already-authenticated is treated like the
                        // direct exception above; other failures are only logged, leaving the user
                        // on this scene.
                        if (isRaveAlreadyAuthenticatedCause(e)) {
                            bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
                            invalidStateExitToWelcome();
                        } else {
                            bfgLog.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : BFG_GENERIC_AUTH_EXCEPTION_MESSAGE);
                        }
                    }
                }
            }
        });

        addOnTapListener(RaveAuthHomeScene.BFG_LOGIN_WITH_EMAIL_EVENT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isAlreadyAuthenticated = MidaLor.isAuthenticated();

                if (isAlreadyAuthenticated) {
                    bfgLog.e(TAG,"Invalid attempt to login with a Big Fish account. User is already authenticated");
                    invalidStateExitToWelcome();
                } else {
                    getAuthFlowReporting().logUserTap( "authStart", "log in with email" );
                    try {
                        RaveLoginScene loginScene = new RaveLoginScene(getActivity());
                        loginScene.setSceneCompleteListener(getDefaultSceneCompleteListener());
                        getAuthFlowReporting().logSceneShown("signInBFG Main");
                        loginScene.show();
                    } catch (RaveAlreadyAuthenticatedException e) {
                        bfgLog.w(TAG, "User is already authenticated. Access denied to Login scene");
                        invalidStateExitToWelcome();
                    } catch (Exception e) {
                        // Same routing as the sign-up handler: an already-authenticated cause
                        // leads to the welcome scene, anything else is logged.
                        if (isRaveAlreadyAuthenticatedCause(e)) {
                            bfgLog.w(TAG, "User is already authenticated. Access denied to Login scene");
                            invalidStateExitToWelcome();
                        } else {
                            bfgLog.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : BFG_GENERIC_AUTH_EXCEPTION_MESSAGE);
                        }
                    }
                }
            }
        });

        addOnTapListener(RaveAuthHomeScene.BFG_LOGIN_WITH_FACEBOOK_EVENT, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (MidaLor.isAuthenticated()) {
                    bfgLog.e(TAG, "Invalid attempt to login with a Facebook account. User is already authenticated");
                    invalidStateExitToWelcome();
                } else {
                    // Buttons stay disabled until the completion callback re-enables them, which
                    // blocks a second concurrent third-party login.
                    disableLoginOptions();
                    onStartUserLogin("sign in FB");
                    onThirdPartyWidgetClicked(v.getContext(), "Facebook", new RaveCompletionListener() {
                        @Override
                        public void onComplete(RaveException e) {
                            enableLoginOptions();
                            // Cleared before handling the result, so a later onResume does not
                            // treat the login as still in flight.
                            sLoginFlowInitiated = false;
                            onLoginWidgetCompletion("Facebook", e);
                        }
                    });
                }
            }
        });

        addOnTapListener(RaveAuthHomeScene.BFG_LOGIN_WITH_GOOGLE_EVENT, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (MidaLor.isAuthenticated()) {
                    bfgLog.e(TAG, "Invalid attempt to login with a Google account. User is already authenticated");
                    invalidStateExitToWelcome();
                } else {
                    disableLoginOptions();
                    onStartUserLogin("sign in with Google");
                    // The key must match the "Google+" branch in doPostLogin for the Google
                    // welcome to be reported.
                    onThirdPartyWidgetClicked(v.getContext(), "Google+", new RaveCompletionListener() {
                        @Override
                        public void onComplete(RaveException e) {
                            enableLoginOptions();
                            sLoginFlowInitiated = false;
                            onLoginWidgetCompletion("Google+", e);
                        }
                    });
                }
            }
        });
    }

    /* End of event handlers */

	@Override
	public void onStart() {
		super.onStart();
		// Lets the welcome scene open again on each start of this scene.
		mPostLoginDone = false;
	}

	private void addAutomationSupport() {
    }
    
    private void onStartUserLogin(String hotspot) {
        // Read by onResume to decide whether to restore the cancel button after the user returns.
        sLoginFlowInitiated = true;
        getAuthFlowReporting().logUserTap("authStart", hotspot);
    }
    
    
    private void invalidStateExitToWelcome() {
        String authSource = null;
        // Cleared first so doPostLogin below can open a welcome scene even if one was already
        // shown.
        mPostLoginDone = false;

        setSceneIsBusy(false);
        // Plugin names are matched ignoring case and mapped to the keys doPostLogin expects, e.g.
        // "google" becomes "Google+"; an empty or unrecognized name dismisses all scenes.
        authSource = bfgRave.sharedInstance().getCurrentAuthenticatedPlugin();

        if (!TextUtils.isEmpty(authSource)) {
            if (authSource.equalsIgnoreCase("facebook")) {
            	doPostLogin("Facebook");
            } else if (authSource.equalsIgnoreCase("google")) {
            	doPostLogin("Google+");
            } else if (authSource.equalsIgnoreCase("big_fish")) {
            	doPostLogin(PROVIDER_BIG_FISH);
            } else {
                bfgLog.e(TAG, "RaveAuthenticationException: Unknown Authentication Source. Exiting Authentication Homepage.");
                dismissAll();
            }
        } else {
            bfgLog.e(TAG, "RaveAuthenticationException: Unknown Authentication Source. Exiting Authentication Homepage.");
            dismissAll();
        }
    }

    /**
     * Focusability is restored together with the enabled state, so the buttons can be reached
     * again by focus navigation as well as by touch.
     */
    private void enableLoginOptions() {
        if (mFacebookLoginButton != null) {
            mFacebookLoginButton.setEnabled(true);
            mFacebookLoginButton.setFocusable(true);
        }
        if (mGoogleLoginButton != null) {
            mGoogleLoginButton.setEnabled(true);
            mGoogleLoginButton.setFocusable(true);
        }
    }

    /**
     * Mirror of enableLoginOptions; each button is skipped when it was never bound.
     */
    private void disableLoginOptions() {
        if (mFacebookLoginButton != null) {
            mFacebookLoginButton.setEnabled(false);
            mFacebookLoginButton.setFocusable(false);
        }
        if (mGoogleLoginButton != null) {
            mGoogleLoginButton.setEnabled(false);
            mGoogleLoginButton.setFocusable(false);
        }
    }
}

// End of RaveAuthHomeScene
