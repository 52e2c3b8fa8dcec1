/*
 * Runs the modal scene shown after sign-up. It shows a failure panel, a success panel with the
 * current user's name, picture and a Facebook connect option, or a newsletter-completion layout.
 * The tap listeners registered in the constructor turn each action into a reporting call, then
 * finish and dismissAll. A Facebook connect result can arrive while activities are not resumed, so
 * two static flags carry that state into onResume, which replays doPostLogin after a delay. The
 * newsletter flag is read when resource names are requested and when views are built, so it only
 * takes effect if set before those.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishProfilePictureLoader;
import co.midalor.bigfishscenepack.BigFishScenePackUtils;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveAuthentication;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgutils.HtmlTextView;
import com.telvator.bfglib.bfgutils.bfgLog;

public class RaveWelcomeScene extends ModalWindowScene
{
	private static final String TAG = RaveWelcomeScene.class.getSimpleName();
	private static final String SCENE_NAME = "Welcome";
	private static final String ACTION_DONE = "done";

	private static final String ACTION_CLOSE = "handleClose";
	private static final String ACTION_NOT_NOW = "handleNotNow";
	private static final String DEFAULT_WELCOME_XML_RESOURCE_NAME = "SignUpLandingScene.xml";
	private static final String DEFAULT_WELCOME_CSS_RESOURCE_NAME = "SignUpLandingScene.css";
	private static final String NEWSLETTER_WELCOME_XML_RESOURCE_NAME = "NewsletterCompletionScene.xml";
	private static final String NEWSLETTER_WELCOME_CSS_RESOURCE_NAME = "NewsletterCompletionScene.css";
	private static final String ACTION_CONNECT_TO_FACEBOOK = "connectToFacebook";
	private boolean mIsNewsletterLandingScene;
	private boolean mSignUpFailed = false;
	private TextView mUserIdLabel;
	private ImageView mProfilePicHolder;
	/**
	 * Static, so it is shared by every instance and survives recreating the scene. It is true from
	 * the connect tap until the connect callback runs or the onResume timeout clears it.
	 */
	private static boolean sFacebookConnectInitiated = false;
	/**
	 * Set when doPostLogin is reached while activities are not resumed; onResume then finishes the
	 * deferred post-login work.
	 */
	private static boolean sFacebookConnectCallbackPending = false;
	private View mConnectToFacebookOptions;
	private View mSignUpDone;
	private RaveUser mCurrentUser = null;

	/**
	 * When signUpFailed is true, the failure panel is shown instead of the welcome content, and
	 * back handling takes its other branch.
	 */
	public RaveWelcomeScene(final Activity host, final boolean signUpFailed) {
		super(host);
		mSignUpFailed = signUpFailed;
		addOnTapListeners();
	}

	public RaveWelcomeScene(final Activity host)
	{
		this(host, false);
	}

	private void addOnTapListeners()
	{
		addOnTapListener( ACTION_CONNECT_TO_FACEBOOK, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The offline check comes before the initiated flag is set, so an offline tap
				// never arms the onResume timeout.
				if ( ! MidaLor.isNetworkAvailable(v.getContext()) )
				{
					RaveLog.e(TAG, "Unable to connect to Facebook. Device has no internet connection");
					showNoConnectionDialog();
				}
				else
				{
					sFacebookConnectInitiated = true;
					getAuthFlowReporting().logUserTap("joinBFG welcome", "connect to FB");

					MidaLor.connectTo("Facebook", new RaveCompletionListener()
					{
						@Override
						public void onComplete(RaveException exception)
						{
							// Cleared first, so a later onResume does not start the cancel-button
							// timeout for a connect that has already answered.
							sFacebookConnectInitiated = false;

							if ( exception == null )
							{
								doPostLogin();
							}
							else if ( BigFishScenePackUtils.getInstance().isNoNetworkRaveException(exception) )
							{
								// This error is posted to a Handler, while the configuration error
								// below is shown directly.
								new Handler().post(new Runnable()
								{
									@Override
									public void run()
									{
										showErrorAlertDialog(getActivity().getString(R.string.error_no_network_dialog_message));
									}
								});
							}
							else if ( exception instanceof RaveCanceledException )
							{
								bfgLog.debug(TAG, "Connecting to Facebook cancelled by user");
							}
							else if ( exception instanceof RavePluginConfigurationException)
							{
								bfgLog.e(TAG, "RavePluginConfigurationException: " + exception.getMessage());
								showErrorAlertDialog(getLocalizedString(BFG_GENERIC_AUTH_EXCEPTION_DISPLAY_MESSAGE_KEY));
							}
							else if ( exception.getErrorCode() == 442 || exception.getErrorCode() == 445 )
							{
								showErrorAlertDialog(new BigFishDialogScene.DismissHandler()
								{
									@Override
									public void onDismiss(boolean canceled)
									{
										setSceneIsBusy(false);
										MidaLor.authenticationManager.getConnectPlugin("BigFish").logOut();
										doPostLogin();
									}
								}, getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount"));
							}
						}
					});
				}
			}
		});

		addOnTapListener(ACTION_DONE, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The newsletter layout logs under a different screen label so both layouts can
				// share the same "done" action.
				if(mIsNewsletterLandingScene)
					getAuthFlowReporting().logUserTap("newsletter subscribed", "done");
				else
					getAuthFlowReporting().logUserTap("done");

				finish();
				dismissAll();
			}
		});

		addOnTapListener( "dismiss", new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The tap is logged only when a scene name is known; closing still proceeds either
				// way.
				String sceneName = getCurrentSceneName();
				if(!TextUtils.isEmpty(sceneName)){
					getAuthFlowReporting().logUserTap(sceneName, "X close");
				}

				// reset any error flags
				resetErrorFlags();

				// if not the newsletter signup scene, then call finish to exit this scene
				if(!mIsNewsletterLandingScene) {
					finish();
				}

				// close trays & return to application
				dismissAll();
			}
		});

		addOnTapListener(ACTION_CLOSE, new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// reset any error flags
				resetErrorFlags();
				getAuthFlowReporting().logUserTap("close");
				// if not the newsletter signup scene, then call finish to exit this scene
				if(!mIsNewsletterLandingScene) {
					finish();
				}

				// close trays & return to application
				dismissAll();
			}
		});

		addOnTapListener( ACTION_NOT_NOW, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				getAuthFlowReporting().logUserTap("not now");

				finish();

				// close trays & return to application
				dismissAll();
			}
		});
	}

	@Override
	protected String getXmlResourceFileName() {
		// Both resource getters key off the same flag, so the XML and CSS always come from the
		// same layout pair.
		return (mIsNewsletterLandingScene) ? NEWSLETTER_WELCOME_XML_RESOURCE_NAME : DEFAULT_WELCOME_XML_RESOURCE_NAME;
	}

	@Override
	protected String getCSSResourceFileName() {
		return (mIsNewsletterLandingScene) ? NEWSLETTER_WELCOME_CSS_RESOURCE_NAME : DEFAULT_WELCOME_CSS_RESOURCE_NAME;
	}

	@Override
	public void onSceneViewCreated( ViewGroup topView ) {
		// Both panels exist in the layout, and exactly one is made visible. Only the failure panel
		// gets its help hyperlink intercepted.
		View signupFailureScene = findViewByXMLId("sign-up-coppa-failure");
		View welcomeScene = findViewByXMLId("sign-up-successful");
		
		if ( mSignUpFailed )
		{
			signupFailureScene.setVisibility(View.VISIBLE);
			welcomeScene.setVisibility(View.GONE);
			interceptHyperlink("coppa-eligibility-error-hyperlink");
		}
		else 
		{
			signupFailureScene.setVisibility(View.GONE);
			welcomeScene.setVisibility(View.VISIBLE);
			
			// don't need to do any of this for the newsletter landing scene
			if(!mIsNewsletterLandingScene)
			{
				// These views are assigned only in this branch, and updateViews dereferences them,
				// so updateViews must not run in the failed or newsletter cases.
				mUserIdLabel = (TextView)findViewByXMLId("user-id-label");
				mUserIdLabel.setMaxLines(2);
				mUserIdLabel.setEllipsize(TextUtils.TruncateAt.END);
	
				mProfilePicHolder = (ImageView)findViewByXMLId("profile-pic");
	
				mConnectToFacebookOptions = findViewByXMLId("connect-to-facebook-options");
			}
			
			mSignUpDone = findViewByXMLId("sign-up-done");
			
			// don't need to do any of this for the newsletter landing scene
			if(!mIsNewsletterLandingScene)
			{
				updateViews();
			}
		}
		
		addAutomationSupport();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Refreshes the name, picture and connect state after returning, for example from the
		// Facebook login flow, using the same guard as view creation.
		if ( !mSignUpFailed && !mIsNewsletterLandingScene) {
			updateViews();
		}

		// Connect was started but no callback has arrived yet. After
		// BFG_PROGRESS_DIALOG_LOCK_TIMEOUT the cancel button is restored and the flag is cleared,
		// so this branch runs at most once per attempt.
		if ( sFacebookConnectInitiated && ! sFacebookConnectCallbackPending ) {
			// Wait a while for the connect callback; if it hasn't come,
			// show the cancel button again.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					updateCancelButtonVisibility(View.VISIBLE);
					sFacebookConnectInitiated = false;
				}
			}, BFG_PROGRESS_DIALOG_LOCK_TIMEOUT);
		}
		else if ( sFacebookConnectCallbackPending ) {
			// Wait a second then take care of the Facebook connect over
			// here and stop the loader.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					dismissRaveProgressDialog();
					doPostLogin();
				}
			}, BFG_DELAYED_APP_FOREGROUND_OFFSET);
		}
	}

	private void doPostLogin() {
		// Touching views while activities are not resumed is deferred. Returning here leaves the
		// pending flag for onResume to handle.
		if ( ! bfgManagerInternal.activitiesStateResumed() ) {
			// Keep track of this so we can handle it later when in resumed state.
			sFacebookConnectCallbackPending = true;
			return;
		}

		sFacebookConnectCallbackPending = false;
		// The current user is read inside the posted Runnable, so it reflects the account state
		// when the message runs, not when the callback fired.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mCurrentUser = MidaLor.getCurrentUser();
				updateProfilePicture(mCurrentUser.getPictureURL());
				updateViews();
			}
		});
	}

	private void updateViews() {
		mCurrentUser = MidaLor.getCurrentUser();

		if (!TextUtils.isEmpty(mCurrentUser.getDisplayName())) {
			mUserIdLabel.setText(mCurrentUser.getDisplayName());
		} else if (!TextUtils.isEmpty(mCurrentUser.getEmail())) {
		    mUserIdLabel.setText(mCurrentUser.getEmail());
		} else {
			mUserIdLabel.setText("");
		}

		updateProfilePicture(mCurrentUser.getPictureURL());

		// The connect state arrives asynchronously. Connected hides the connect options and shows
		// the done control; not connected does the reverse.
		RaveAuthentication.fetchConnectStateOf("Facebook", new RaveAuthenticationManager.RaveConnectStateListener() {
			@Override
			public void onComplete(boolean connected, String networkUserId, RaveException exception) {
				bfgLog.debug(TAG, "User Facebook Connect State: " + connected);

				if ( connected ) {
					mConnectToFacebookOptions.setVisibility(View.GONE);
					mSignUpDone.setVisibility(View.VISIBLE);
				}
				else {
					mConnectToFacebookOptions.setVisibility(View.VISIBLE);
					mSignUpDone.setVisibility(View.GONE);
				}
			}
		});
	}

	private void updateProfilePicture(String url) {
		try {
			// A new loader is built for each update and bound to the profile picture view. A
			// RaveException from construction or loading is only printed.
			BigFishProfilePictureLoader profilePicLoader = new BigFishProfilePictureLoader(getActivity(), mProfilePicHolder);
			profilePicLoader.loadProfilePicture(url);
		} catch (RaveException e) {
			e.printStackTrace();
		}
	}

	public void setIsNewsletterLandingScene(boolean isNewsletterLandingScene) {
		mIsNewsletterLandingScene = isNewsletterLandingScene;
	}

	private void addAutomationSupport() {
	}

	@Override
	public void onBackPressed() {
		// The success path logs a close tap and finishes normally. The failure path calls
		// finish(true) and also hands off to the base back handling.
		if ( ! mSignUpFailed ) {
			getAuthFlowReporting().logUserTap(getCurrentSceneName(), "close");
			finish();
			dismissAll();
		}
		else {
			finish(true);
			dismissAll();
			super.onBackPressed();
		}
	}

	private void interceptHyperlink( String xmlId ) {
		TextView detailsHyperlink = (TextView)findViewByXMLId(xmlId);
		
		if ( detailsHyperlink != null )
		{
			HtmlTextView.prepareTextView( detailsHyperlink, new HtmlTextView.Callback()
			{
				@Override
				public boolean onClick(View clickedView, String url)
				{
					boolean handled = false;
					
					// Returns true only for a non-null url, after logging the help tap and opening
					// the url in the library's web browser.
					if ( url != null )
					{
						getAuthFlowReporting().logUserTap("need help");
						
						bfgManager.sharedInstance().showWebBrowser(url);
						
						handled = true;
					}
					
					return handled;
				}
			});
		}
	}
}
