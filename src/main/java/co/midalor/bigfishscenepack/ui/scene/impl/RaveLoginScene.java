/*
 * Runs the sign-in screen of the auth flow, where a user signs in with a Big Fish email and
 * password or through the Facebook or Google+ buttons. The tap listeners registered by the
 * constructor start each path. Every path ends in onLoginWidgetCompletion, which either opens
 * RaveWelcomeScene through doPostLogin or shows an error. The Big Fish path also relies on an
 * authenticator that onResume installs on the BFIDConnectPlugin and onPause removes; it checks the
 * account and then signs in through SusiAPI. Static fields carry the typed email, the
 * login-in-progress flag and a pending completion across scene instances and across the activity
 * going to the background.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishForgotPasswordListener;
import co.midalor.bigfishscenepack.BigFishScenePackUtils;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCanceledException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.util.logger.RaveLog;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Modal scene that is only built while no user is authenticated; it is laid out from
 * LoginScene.xml and LoginScene.css.
 */
public class RaveLoginScene extends ModalWindowScene {
	public static final String SCENE_NAME = "Login";

	/**
	 * Created on the thread that builds the scene, so the runnables posted here run on that
	 * thread's looper.
	 */
	private final Handler mHandler = new Handler();
	private static final String TAG = RaveLoginScene.class.getSimpleName();

	/**
	 * Set when a login finishes while the activity is not resumed; onResume then replays the
	 * completion.
	 */
	private static boolean sWelcomeSceneNavigationPending = false;
	/**
	 * Set by onStartUserLogin when a third-party login starts, and cleared when its callback runs
	 * or when onResume's timeout fires.
	 */
	private static boolean sLoginFlowInitiated = false;

	/**
	 * Static, so the last typed or chosen email outlives this instance and pre-fills the next
	 * login scene.
	 */
	private static String sEmail = null;
	private static final String PROVIDER_BIG_FISH = "BigFish";
	private static final String BFG_LOGIN_WITH_FACEBOOK_EVENT = "signInWithFacebook";
	private static final String BFG_LOGIN_WITH_GOOGLE_EVENT = "signInWithGooglePlus";

	/** Stores the button which corresponds to the facebook login button. This button may be different based on whether Google+ login is enabled or disabled. */
	private Button mFacebookLoginButton;
	/** Stores the button which corresponds to the google+ login button. */
	private Button mGoogleLoginButton;
	/**
	 * Guards doPostLogin so the welcome scene is posted at most once per start; onStart and
	 * invalidStateExitToWelcome reset it.
	 */
	private boolean mPostLoginDone = false;

	private boolean mCallbackDone = false;
	private Button	signInButton = null;

	private String	mXmlResourceFileName = "LoginScene.xml";

	/**
	 * The authentication check comes first, so an already signed-in user never gets the tap
	 * listeners and the caller gets the exception instead.
	 */
	public RaveLoginScene(Activity activity) throws RaveAlreadyAuthenticatedException {
		super(activity);
		if (!MidaLor.isAuthenticated()) {
			addOnTapListeners();
		} else {
			throw new RaveAlreadyAuthenticatedException();
		}
	}

	/**
	 * The email is stored only after the delegated constructor succeeds, and onSceneViewCreated
	 * shows it in preference to the last used address.
	 */
	public RaveLoginScene(Activity activity, String email) throws RaveAlreadyAuthenticatedException {
		this (activity);
		sEmail = email;
	}

	protected String getXmlResourceFileName() {
		return mXmlResourceFileName;
	}
	protected String getCSSResourceFileName() {
		return "LoginScene.css";
	}

	/**
	 * Each listener first re-checks authentication and, if a user is already signed in, routes to
	 * invalidStateExitToWelcome instead of starting another flow.
	 */
	protected void addOnTapListeners() {
		addOnTapListener("loginWithEmail", new View.OnClickListener() {
			public void onClick(View v) {
				if (MidaLor.isAuthenticated()) {
					bfgLog.e(TAG, "Invalid attempt to invoke Login with Email. User is already authenticated");
					invalidStateExitToWelcome();
				} else {
					// See if our email and password is good.
					getAuthFlowReporting().logUserTap(getCurrentSceneName(), "sign in");
					if (MidaLor.isNetworkAvailable(getActivity())) {
						// The field value is kept in the static so the authenticator, which runs
						// later during loginWith, signs in with the same address.
						sEmail = mEmailTextField.getText().toString();
						// An empty or malformed address sets the shared email error flag, shows
						// the error banner if the layout has one, and marks the field, but
						// validation still goes on to the password so both errors show at once.
						if ((sEmail.isEmpty()) || !BFIDConnectPlugin.isValidEmail(sEmail))
						{
							sHasPrimaryEmailError = true;
							if (mInvalidEmailErrorDialog != null) {
								mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
								getAuthFlowReporting().logSubsceneShown("signInBFG Main invalid email");
							}
							// Mark the email text box as invalid
							updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
						}

						String password = mPasswordTextField.getText().toString();
						// Accepted passwords are 5 to 12 characters long; for example "abcd" (4)
						// and a 13-character entry both get the password error.
						if (password.length() == 0 || password.length() < 5 || password.length() > 12) {
							sHasPrimaryPasswordError = true;
							mInvalidPasswordErrorDialog.setVisibility(View.VISIBLE);
							// Mark the password text box as invalid
							updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
							getAuthFlowReporting().logSubsceneShown("signInBFG Main invalid password");
						}

						// The login starts only when neither error flag is set.
						if (!sHasPrimaryEmailError && !sHasPrimaryPasswordError) {
							loginWithBigFish ();
						}
					} else {
						showServerUnavailableDialog();
					}
				}
			}
		});

		addOnTapListener("signUp", new View.OnClickListener() {
			public void onClick(View view) {
				if (MidaLor.isAuthenticated()) {
					bfgLog.e(TAG, "Invalid attempt to create a Big Fish account. User is already authenticated");
					invalidStateExitToWelcome();
				} else {
					RaveSignUpEmailScene signUpEmailScene;
					try {
						// The sign-up scene is pre-filled with the email only after the
						// authenticator found no Big Fish account with a password for it.
						if (sHasSecondaryEmailError) {
							signUpEmailScene = new RaveSignUpEmailScene(getActivity(), sEmail);
						} else {
							signUpEmailScene = new RaveSignUpEmailScene(getActivity(), null);
						}

						// Error flags and the password are cleared before moving on, so returning
						// here starts without stale errors or a saved password.
						resetErrorFlags();
						clearPassword();

						signUpEmailScene.setSceneCompleteListener(getDefaultSceneCompleteListener());
						getAuthFlowReporting().logSceneShown("joinBFG Main");
						signUpEmailScene.show();
					} catch (RaveAlreadyAuthenticatedException e) {
						bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
						invalidStateExitToWelcome();
					}  catch (Exception ex) {
						if (isRaveAlreadyAuthenticatedCause(ex)) {
							bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
							invalidStateExitToWelcome();
						} else {
							bfgLog.e(TAG, !TextUtils.isEmpty(ex.getMessage())? ex.getMessage():BFG_GENERIC_AUTH_EXCEPTION_MESSAGE);
						}
					}
				}
			}
		});

		addOnTapListener("handleForgot", new View.OnClickListener() {

			public void onClick(View v) {
				if (MidaLor.isAuthenticated()) {
					bfgLog.e(TAG, "Invalid attempt to access Forgot Password scene. User is already authenticated");
					invalidStateExitToWelcome();
				} else {
					getAuthFlowReporting().logUserTap(getCurrentSceneName(), "forgot");
					resetErrorFlags();
					clearPassword();

					try {
						RaveForgotPasswordScene forgotPasswordScene = new RaveForgotPasswordScene(getActivity(), sEmail);

						// On a successful reset the chosen address replaces the stored email and
						// fills the field with the cursor at its end.
						forgotPasswordScene.setForgotPasswordListener(new BigFishForgotPasswordListener() {

							@Override
							public void onSceneComplete(RaveCallbackResult result, RaveException exception, String emailAddress) {
								if (result == RaveCallbackResult.RESULT_SUCCESSFUL && exception == null) {
									sEmail = emailAddress;

									if (!TextUtils.isEmpty(sEmail)) {
										mEmailTextField.setText(sEmail);
										mEmailTextField.setSelection(sEmail.length());
									}
								}

							}
						});

						// Only the forgot-password listener reports back; no scene-complete
						// listener is attached.
						forgotPasswordScene.setSceneCompleteListener(null);
						getAuthFlowReporting().logSceneShown("signInBFG forgot password");
						forgotPasswordScene.show();
					} catch (RaveAlreadyAuthenticatedException e) {
						bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Forgot Password scene.");
						invalidStateExitToWelcome();
					} catch (Exception exception) {
						if (isRaveAlreadyAuthenticatedCause(exception)) {
							bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
							invalidStateExitToWelcome();
						} else {
							bfgLog.e(TAG, !TextUtils.isEmpty(exception.getMessage())? exception.getMessage():BFG_GENERIC_AUTH_EXCEPTION_MESSAGE);
						}
					}
				}
			}
		});

		addOnTapListener(BFG_LOGIN_WITH_FACEBOOK_EVENT, new View.OnClickListener() {
			public void onClick(View v) {
				if (MidaLor.isAuthenticated()) {
					bfgLog.e(TAG, "Invalid attempt to login with a Facebook account. User is already authenticated");
					invalidStateExitToWelcome();
				} else {
					// The social buttons stay disabled until the completion callback runs, so a
					// second tap can't start a parallel login.
					disableLoginOptions();
					onStartUserLogin("sign in FB");
					onThirdPartyWidgetClicked(v.getContext(), "Facebook", new RaveCompletionListener() {
						@Override
						public void onComplete(RaveException exception) {
							enableLoginOptions();
							// Cleared here so onResume doesn't treat the finished login as one
							// that was interrupted.
							sLoginFlowInitiated = false;
							onLoginWidgetCompletion("Facebook", exception);
						}
					});
				}
			}
		});
		addOnTapListener(BFG_LOGIN_WITH_GOOGLE_EVENT, new View.OnClickListener() {
			public void onClick(View v) {
				if (MidaLor.isAuthenticated()) {
					bfgLog.e(TAG, "Invalid attempt to login with a Google account. User is already authenticated");
					invalidStateExitToWelcome();
				} else {
					disableLoginOptions();
					onStartUserLogin("sign in with Google");
					onThirdPartyWidgetClicked(v.getContext(), "Google+", new RaveCompletionListener() {
						@Override
						public void onComplete(RaveException exception) {
							enableLoginOptions();
							sLoginFlowInitiated = false;
							onLoginWidgetCompletion("Google+", exception);
						}
					});
				}
			}
		});
	}

	/**
	 * Starts the Big Fish login through the authentication manager; the plugin is expected to call
	 * the authenticator installed in onResume, which uses sEmail and the password field.
	 */
	protected void loginWithBigFish() {
		BFIDConnectPlugin bflp = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(PROVIDER_BIG_FISH);
		bflp.cacheToken(null);

		// The scene is marked busy and the buttons are disabled before the asynchronous login, and
		// the completion callback enables them again.
		setSceneIsBusy (true);
		disableLoginOptions();

		try {
			MidaLor.authenticationManager.loginWith(PROVIDER_BIG_FISH, new RaveCompletionListener() {
				@Override
				public void onComplete(RaveException exception) {
					enableLoginOptions();
					onLoginWidgetCompletion(PROVIDER_BIG_FISH, exception);
				}
			});
		} catch (RaveAlreadyAuthenticatedException e) {
			bfgLog.e(TAG, "Exception in loginWith", e);
			invalidStateExitToWelcome();
		}  catch (Exception ex) {
			if (isRaveAlreadyAuthenticatedCause(ex)) {
				bfgLog.e(TAG, "RaveAlreadyAuthenticatedException: Access denied to Create an Account scene.");
				invalidStateExitToWelcome();
			} else {
				bfgLog.e(TAG, !TextUtils.isEmpty(ex.getMessage()) ? ex.getMessage():BFG_GENERIC_AUTH_EXCEPTION_MESSAGE);
			}
		}
	}

	@Override
	public void onSceneViewCreated(ViewGroup rootView) {

		// The layout has two variants; the one matching hasEnabledGoogleLogin is shown, and the
		// Facebook button reference is taken from it. The Google button is only looked up when
		// Google login is enabled.
		View googleEnabledView = findViewByXMLId("google-enabled");
		View googleDisabledView = findViewByXMLId("google-disabled");

		if ((googleEnabledView != null) && (googleDisabledView != null))
		{
			if (hasEnabledGoogleLogin()) {
				googleEnabledView.setVisibility(View.VISIBLE);
				googleDisabledView.setVisibility(View.GONE);
				mFacebookLoginButton = (Button) findViewByXMLId("facebook-button-google-enabled");
				mGoogleLoginButton = (Button) findViewByXMLId("google-white-button");
			} else {
				googleEnabledView.setVisibility(View.GONE);
				googleDisabledView.setVisibility(View.VISIBLE);
				mFacebookLoginButton = (Button) findViewByXMLId("facebook-button-google-disabled");
			}
		}

		signInButton = (Button) findViewByXMLId("sign-in-button");

		if (mEmailTextField == null) {
			RaveLog.e(TAG, "No email field with XML ID login-email found");
		} else {
			// A stored email from this session wins; otherwise the plugin's last used address is
			// used, and if both are empty the field stays blank.
			if (!TextUtils.isEmpty(sEmail)) {
				mEmailTextField.setText(sEmail);
				mEmailTextField.setSelection(sEmail.length());
			} else {
				String email = BFIDConnectPlugin.getLastUsedEmailAddress();
				if (!TextUtils.isEmpty(email)) {
					mEmailTextField.setText(email);
					mEmailTextField.setSelection(email.length());
				}
			}

			mEmailTextField.setInputType(InputType.TYPE_CLASS_TEXT |
					InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			mEmailTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView view, int actionId,
											  KeyEvent event) {
					// Tab or the Next action moves focus to the password field. Returning false
					// leaves the event to the default handling.
					if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_TAB)) ||
							(actionId == EditorInfo.IME_ACTION_NEXT)) {
						mPasswordTextField.requestFocus();
					}

					return false;
				}
			});

			mEmailTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}

		if (mPasswordTextField == null) {
			RaveLog.e(TAG, "No password field with XML ID login-password-field found");
		} else {
			// Restores the password saved by onPause, so a pause and resume keep what the user
			// typed.
			if (!TextUtils.isEmpty(sCachedPassword)) {
				mPasswordTextField.setText(sCachedPassword);
				mPasswordTextField.setSelection(sCachedPassword.length());
			}

			// The typeface is saved and put back because switching to the password input type can
			// change the field's font.
			Typeface typeface = mPasswordTextField.getTypeface();
			mPasswordTextField.setInputType(InputType.TYPE_CLASS_TEXT |
					InputType.TYPE_TEXT_VARIATION_PASSWORD |
					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			mPasswordTextField.setTypeface(typeface);
			mPasswordTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

					// Enter (its key-down only) or Done acts like a tap on the sign-in button, so
					// the input goes through the same validation. Previous moves focus back to the
					// email field.
					if ( (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) ||
							(actionId == EditorInfo.IME_ACTION_DONE)) {
						// Enter (its key-down only) or Done on the keyboard acts like a tap on the
						// sign-in button, so it goes through the same validation.
						signInButton.performClick();
					} else if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
						mEmailTextField.requestFocus();
					}

					return false;
				}
			});
			mPasswordTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}

		View helpText = findViewByXMLId("help-text");
		if (helpText != null) {
			helpText.setVisibility(View.INVISIBLE);
		}



		// Reset each time the view is built.
		mCallbackDone = false;

		addAutomationSupport();
	}

	/**
	 * Single end point of every login path. The result is either deferred until the activity is
	 * visible or acted on at once.
	 */
	private void onLoginWidgetCompletion(final String pluginKeyName, RaveException exception) {
		// While the activity isn't resumed the result is saved with the pending flag set, and
		// onResume replays it later through this same method.
		if (!bfgManagerInternal.activitiesStateResumed()) {
			//  If the activity is not visible then save the instance state so that
			// scene can represent itself later
			sWelcomeSceneNavigationPending = true;
			saveRaveInstanceState(pluginKeyName, exception);

		} else {
			sWelcomeSceneNavigationPending = false;

			// A null exception means success.
			if (exception == null) {
				// Move right in to the next scene
				doPostLogin(pluginKeyName);
			} else {
				// Close the Busy RaveProgressDialog
				dismissRaveProgressDialog();

				// No network shows a localized dialog, and a user cancel is only logged.
				if (BigFishScenePackUtils.getInstance().isNoNetworkRaveException(exception)) {

					mHandler.post(new Runnable() {
						@Override
						public void run() {

							showErrorAlertDialog(getActivity().getString(R.string.error_no_network_dialog_message));
						}
					});

				} else if (exception instanceof RaveCanceledException) {
					bfgLog.debug(TAG, "Login using " + pluginKeyName + " cancelled by user");
				} else if (exception instanceof RavePluginConfigurationException) {
					bfgLog.e(TAG, "RavePluginConfigurationException: " + exception.getMessage());
					showErrorAlertDialog(this.getLocalizedString(BFG_GENERIC_AUTH_EXCEPTION_DISPLAY_MESSAGE_KEY));
					return;
				} else if (isRaveAlreadyAuthenticatedCause(exception)) {
					invalidStateExitToWelcome();
				} else if ((exception.getErrorCode() == 442) ||
						(exception.getErrorCode() == 445)) {
					showErrorAlertDialog(new BigFishDialogScene.DismissHandler() {
						@Override
						public void onDismiss(boolean canceled) {
							setSceneIsBusy (false);

							MidaLor.authenticationManager.getConnectPlugin(PROVIDER_BIG_FISH).logOut();

							// Continue with third party login.
							doPostLogin(pluginKeyName);
						}
					}, this.getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount"));
				}

				// Every other failure path ends with the password cleared, so a retry needs it
				// typed again.
				clearPassword();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new start allows one more post-login navigation.
		mPostLoginDone = false;
	}

	@Override
	public void onPause() {
		super.onPause();

		// The authenticator is removed while paused and installed again in onResume. The typed
		// email and password go to statics so the view can be filled again when it comes back.
		BFIDConnectPlugin bflp = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(PROVIDER_BIG_FISH);
		if (bflp != null) {
			bflp.setAuthenticator(null);
		}

		if (mEmailTextField != null) {
			sEmail = mEmailTextField.getText().toString();
		}

		if (mPasswordTextField != null) {
			sCachedPassword = mPasswordTextField.getText().toString();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		RaveLog.i(TAG, "onResume");

		BFIDConnectPlugin bflp = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(PROVIDER_BIG_FISH);
		if (bflp != null) {
			// Called by the plugin during a Big Fish login. It first checks that the account
			// exists and has a password, then signs in through SusiAPI. The handler is told
			// success or failure on every path, the network being unavailable included.
			bflp.setAuthenticator(new BFIDConnectPlugin.Authenticator() {

				@Override
				public void authenticate(final BFIDConnectPlugin.Authenticator.ResultHandler handler) {
					// Every path tells the handler success or failure, including when the network
					// check fails before any request.
					if (MidaLor.isNetworkAvailable(MidaLor.getManager().getCurrentActivity()))
					{
						// First check if we have an email that exists.
						MidaLor.usersManager.checkThirdPartyAccountExists (sEmail, new RaveUsersManager.RaveAccountExistsListener() {

							@Override
							public void onComplete(
									boolean exists,
									boolean hasPassword,
									RaveException exception) {
								// A failed existence check is reported as server unavailable, and
								// the progress dialog is dismissed.
								if(exception != null)
								{
									handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
									showServerUnavailableDialog();
									dismissRaveProgressDialog();
								}
								else
								{
									final String password = mPasswordTextField.getText().toString();

									if (exists == true && hasPassword == true)
									{
										SusiAPI.getInstance().signIn(sEmail, password, new SignInListener() {

											@Override
											public void onResponse(SignInResponse response,
																   SocketTimeoutException exception) {
												//Server unavailable
												if(exception !=null)
												{
													handler.onFailed(getLocalizedString("BFServerUnavailableStr").toString());
													dismissRaveProgressDialog();
													showServerUnavailableDialog();
												}
												//No internet connection
												else if(response == null)
												{
													handler.onFailed(getLocalizedString("RSNoInternetConnectionErrorStr").toString());
													dismissRaveProgressDialog();
													showErrorAlertDialog(getLocalizedString("RSNoInternetConnectionErrorStr"));
												}
												//Success case
												else if (response.success == true)
												{
													// The token, email and user name from the response
													// are passed to the plugin, which goes on to
													// complete loginWith.
													handler.onAuthenticated(response.usertoken,response.useremail, response.username);
												}
												else // Failure case.
												{
													handler.onFailed(response.getValidationText());
													List<String> errorMessages = new ArrayList<String>();

													// Only non-empty field messages are collected, so
													// the dialog lists the email and password messages
													// the server actually sent.
													if (response.email_login != null && !response.email_login.msg.isEmpty())
														errorMessages.add( response.email_login.msg );

													if (response.pass != null && !response.pass.msg.isEmpty())
														errorMessages.add( response.pass.msg );

													dismissRaveProgressDialog();
													showErrorAlertDialog( errorMessages.toArray(new String[errorMessages.size()]));
												}
											}
										});
									}
									else
									{
										// email cannot be used to access Big Fish account.
										handler.onFailed("No account with a password has this e-mail.");
										// This flag lets the sign-up tap pre-fill the email that
										// failed here.
										sHasSecondaryEmailError = true;

										if (mAccountValidityErrorDialog != null) {
											mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
										}

										// Mark the email text box as invalid
										updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
										dismissRaveProgressDialog();
									}
								}
							}
						});
					}
					else
					{
						handler.onFailed(BigFishScenePackUtils.BFG_NO_NETWORK_CONNECTION_ERROR_MESSAGE);
					}
				}
			});
		}

		// The plugin key name is read once here, so both the check below and the delayed replay
		// use the same value.
		final String pluginKeyName = getPluginKeyNameInstance();

		// If the network call terminated (i.e Third party widget opened and closed on user request)
		// while the call was in progress and we are not returning from a third party widget
		//  with a login. (Resume scene from background/MultiTasking/SceneStack scenario)
		if (sLoginFlowInitiated &&
				(!sWelcomeSceneNavigationPending)) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateCancelButtonVisibility(View.VISIBLE);
					sLoginFlowInitiated = false;
				}
			}, BFG_PROGRESS_DIALOG_LOCK_TIMEOUT);
		} else if (sWelcomeSceneNavigationPending && !TextUtils.isEmpty(pluginKeyName)) {

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onLoginWidgetCompletion(pluginKeyName, getExceptionInstance());
				}
			}, BFG_DELAYED_APP_FOREGROUND_OFFSET);
		}
		else /* coming back to this screen again from another screen */
		{
			// If we have an authenticated user there is no reason to stay here.
			if (MidaLor.isAuthenticated()) {
				// Returning from another scene while already signed in closes the login scenes.
				dismissAll();
			}
		}

		// Runs on every resume, so the social buttons are enabled again whichever branch ran.
		enableLoginOptions();
	}

	protected String getSceneName() {
		return SCENE_NAME;
	}

	/**
	 * Error flags are reset every time, but the welcome scene is only posted on the first call
	 * since the last reset of mPostLoginDone.
	 */
	private void doPostLogin(final String pluginKeyName)
	{
		// set the invalid Error boolean value to false
		resetErrorFlags();

		if (!mPostLoginDone) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Go to the next scene
					switch (pluginKeyName)
					{
						case "Facebook":
							// Someone logged in with FB
							getAuthFlowReporting().logSceneShown("FB welcome");
							break;
						case "Google+" :
							// Someone logged in with Google
							getAuthFlowReporting().logSceneShown("Google welcome");
							break;
						case PROVIDER_BIG_FISH :
						default :
							// Someone logged in with Big Fish
							getAuthFlowReporting().logSceneShown("joinBFG welcome");
							break;
					}

					RaveWelcomeScene scene = new RaveWelcomeScene(getActivity());
					scene.setSceneCompleteListener(getDefaultSceneCompleteListener());
					scene.show();

					// If we have an email of the last used account stuff it up in our
					// local cache..
					sEmail = BFIDConnectPlugin.getLastUsedEmailAddress();
					clearPassword();
				}
			});
		}

		// Set right after posting, not when the runnable runs, so a second call before it runs is
		// still ignored.
		mPostLoginDone = true;
	}

	@Override
	public void onDestroy() {
		// Don't want the email or password to stick around after the scene has been destroyed
		clearPassword();

		super.onDestroy();
	}

	//region ===========================AUTOMATION SUPPORT===================================================

	private void addAutomationSupport() {
	}

	//endregion

	//region ====================================REPORTING===================================================
	private void onStartUserLogin(String hotspot) {
		// Marks a third-party login as in progress, which the onResume timeout depends on.
		sLoginFlowInitiated = true;
		getAuthFlowReporting().logUserTap("signInBFG Main", hotspot);
	}
	//endregion

	/**
	 * It enables all the user interface based login options.
	 */
	private void enableLoginOptions() {
		if(mFacebookLoginButton != null)
		{
			mFacebookLoginButton.setEnabled(true);
			mFacebookLoginButton.setFocusable(true);
		}

		if(mGoogleLoginButton != null)
		{
			mGoogleLoginButton.setEnabled(true);
			mGoogleLoginButton.setFocusable(true);
		}
	}

	/**
	 * Disables all the user interface based login options.
	 */
	private void disableLoginOptions() {
		if(mFacebookLoginButton != null)
		{
			mFacebookLoginButton.setEnabled(false);
			mFacebookLoginButton.setFocusable(false);
		}
		if(mGoogleLoginButton != null)
		{
			mGoogleLoginButton.setEnabled(false);
			mGoogleLoginButton.setFocusable(false);
		}
	}

	/**
	 * Clears the post-login guard and the busy state, then sends the user on as if their current
	 * login had just finished.
	 */
	private void invalidStateExitToWelcome() {
		mPostLoginDone = false;
		setSceneIsBusy(false);

		// There is a bug, where even after user is authenticated and RaveLoginScene
		// checks MidaLor.isAuthenticated and sees that it is authenticated it
		// doesn't exit scene. So stop the user from going any further as they would
		// if not authenticated and exit to proper scene based on the type of
		// login selected.
		String currentAuthenticatedMethod = bfgRave.sharedInstance().getCurrentAuthenticatedPlugin();

		// The plugin name is compared without case: facebook, google and big_fish map to this
		// scene's keys, and any other name, or none, closes all scenes instead.
		if (!TextUtils.isEmpty(currentAuthenticatedMethod)){
			if (currentAuthenticatedMethod.equalsIgnoreCase("facebook")) {
				doPostLogin("Facebook");
			}
			else if (currentAuthenticatedMethod.equalsIgnoreCase("google")) {
				doPostLogin("Google+");
			}
			else if (currentAuthenticatedMethod.equalsIgnoreCase("big_fish")){
				doPostLogin(PROVIDER_BIG_FISH);
			}else {
				this.dismissAll();
			}
		}else {
			// THe default case.
			this.dismissAll();
		}
	}
 }
