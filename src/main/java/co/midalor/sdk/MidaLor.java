package co.midalor.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.RaveSessionMediator;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.dao.RaveSession;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.util.logger.RaveLog;

import java.io.InputStream;
import java.util.Map;

/**
 * The entry point of the social SDK.
 */
public final class MidaLor {

    private static final String TAG = "MidaLor";

    public static final RaveAuthenticationManager authenticationManager = new RaveAuthenticationManager();
    public static final RaveUsersManager usersManager = new RaveUsersManager();

    /**
     * setProgressDisplay replaces this for every later caller of getProgress.
     */
    private static RaveProgressDisplay sProgressDisplay = new DialogProgressDisplay();

    private MidaLor() {
    }

    public static RaveSystemManager getManager() {
        return RaveSystemManager.getInstance();
    }

    /**
     * Initializes the SDK with the settings of the manifest and of the JSON config stream (may be
     * null), then gets the device its session: the kept one, the one of the account shared by the
     * device's other apps, or a new anonymous one. The SDK counts as initialized from the end of
     * the first step; the listener hears when the session is there, or the failure.
     */
    public static void initialize(Context context, InputStream configStream, RaveCompletionListener listener) {
        try {
            getManager().init(context, configStream);
        } catch (Exception e) {
            RaveLog.e(TAG, "Rave initialization failed", e);
            // Other errors are wrapped so that both kinds of listener always receive a
            // RaveException.
            RaveException exception = e instanceof RaveException ? (RaveException) e : new RaveException(e);
            // The login-status listeners hear of the failure before the completion listener does.
            RaveSessionMediator.notifyLoginStatus(RaveLoginStatus.ERROR, exception);
            listener.onComplete(exception);
            return;
        }

        // Set before the session is started, so isInitialized and onStop already work while the
        // session is still being fetched.
        RaveSystemManager.setIsInitializedInternal(true);
        getManager().getCommonManager().startSession(listener);
    }

    public static boolean isInitialized() {
        return RaveSystemManager.isInitializedInternal();
    }

    public static void onStart(Activity activity) {
        getManager().onStart(activity);
    }

    /**
     * Does nothing before the SDK is initialized, as onStart.
     */
    public static void onStop(Activity activity) {
        if (isInitialized()) {
            getManager().onStop(activity);
        }
    }

    /**
     * The user of the current session, null when there is none.
     */
    public static RaveUser getCurrentUser() {
        return getManager().getMediator().getCurrentUser();
    }

    /**
     * Whether the device has a session, anonymous or authenticated.
     */
    public static boolean isLoggedIn() {
        return getManager().getMediator().getSession() != null;
    }

    /**
     * Whether the current user signed in with a connect plugin.
     */
    public static boolean isAuthenticated() {
        RaveUser user = getCurrentUser();
        // An anonymous session has a user, but that user is not authenticated.
        return user != null && user.getUserState() == RaveUser.RaveUserState.AUTHENTICATED;
    }

    /**
     * The key of the connect plugin the current session was signed in with on this device
     * ("BigFish", "Facebook", "Google+"), null for any other session.
     */
    public static String getAuthenticatedPluginKey() {
        RaveSession session = getManager().getMediator().getSession();
        return session == null ? null : session.getAuthPluginKey();
    }

    /**
     * Whether the device has a connected network. A null context stands for the SDK's one.
     */
    public static boolean isNetworkAvailable(Context context) {
        Context usedContext = context != null ? context : getManager().getApplicationContext();
        // With no context given and none held by the SDK, the answer is false instead of an
        // exception.
        if (usedContext == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) usedContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the device has no active network.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Connects the provider account of the plugin to the current user. The server fails with
     * code 442 or 445 when the provider account belongs to another user.
     */
    public static void connectTo(final String pluginKey, final RaveCompletionListener listener) {
        RaveConnectPlugin plugin = authenticationManager.getConnectPlugin(pluginKey);
        // A missing plugin is reported through the listener, and nothing is authenticated.
        if (plugin == null) {
            listener.onComplete(new RavePluginConfigurationException("No connect plugin registered for " + pluginKey));
            return;
        }

        plugin.authenticate(new RaveConnectPlugin.AuthenticationListener() {
            @Override
            public void onComplete(String token, Map<String, String> params, RaveException exception) {
                // The plugin's own error reaches the listener unchanged, and the server is not
                // contacted.
                if (exception != null) {
                    listener.onComplete(exception);
                } else {
                    // The token and parameters from the plugin go to the server unchanged.
                    getManager().getMeManager().connect(pluginKey, token, params, listener);
                }
            }
        });
    }

    public static void setProgressDisplay(RaveProgressDisplay progressDisplay) {
        sProgressDisplay = progressDisplay;
    }

    /**
     * The progress display set last, by default a progress dialog over the current activity.
     */
    public static RaveProgressDisplay getProgress() {
        return sProgressDisplay;
    }

    /**
     * The uuid of the current user, which may still change until the SDK has its session;
     * null when there is no user yet.
     */
    public static String getVolatileRaveId() {
        RaveUser user = getCurrentUser();
        return user == null ? null : user.getUuid();
    }

    /**
     * The listener hears of every new session and every failure to get one.
     */
    public static void addLoginStatusListener(RaveLoginStatusListener listener) {
        RaveSessionMediator.addLoginStatusListener(listener);
    }

    /**
     * Shows the progress in a ProgressDialog over the current activity. Called on the main thread.
     */
    private static class DialogProgressDisplay implements RaveProgressDisplay {

        /**
         * Holds at most one dialog, the one shown last.
         */
        private ProgressDialog mDialog;

        @Override
        public void show(CharSequence message, final CancelHandler cancelHandler) {
            // Showing again replaces the open dialog along with its message and cancel handler.
            dismiss();

            Activity activity = getManager().getCurrentActivity();
            // Nothing is shown without an activity. mDialog stays null, so setMessage and dismiss
            // do nothing.
            if (activity == null) {
                RaveLog.e(TAG, "A current activity is required to show progress.");
                return;
            }

            mDialog = new ProgressDialog(activity);
            mDialog.setMessage(message);
            // Without a handler the back key cannot close the dialog.
            mDialog.setCancelable(cancelHandler != null);
            if (cancelHandler != null) {
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelHandler.onCancel();
                    }
                });
            }
            mDialog.show();
        }

        @Override
        public void setMessage(CharSequence message) {
            if (mDialog != null) {
                mDialog.setMessage(message);
            }
        }

        @Override
        public void dismiss() {
            if (mDialog != null) {
                mDialog.dismiss();
                // Cleared so that a second dismiss, or a setMessage after dismiss, does nothing.
                mDialog = null;
            }
        }
    }
}
