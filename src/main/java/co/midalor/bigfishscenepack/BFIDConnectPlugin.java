package co.midalor.bigfishscenepack;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.connect.RaveConnectPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * The "BigFish" connect plugin: the player's e-mail account of the account service (SusiAPI). Its
 * token is the service's user token, which the plugin keeps once it has one; without one it asks
 * its Authenticator, which the scene on screen installs, to sign the account in. The e-mail of
 * the last account signed in is kept across app starts.
 */
public class BFIDConnectPlugin extends RaveConnectPlugin {

    public static final String KEY_NAME = "BigFish";

    private static final String PREFERENCES = "co.midalor.bigfishscenepack.BFIDConnectPlugin";
    private static final String LAST_USED_EMAIL = "last_used_email";

    /**
     * Signs the e-mail account in, for example from the fields of a scene, and tells the handler.
     */
    public interface Authenticator {

        interface ResultHandler {
            void onAuthenticated(String token, String email, String username);

            /**
             * @param message why the account was not signed in, as the service said it
             */
            void onFailed(String message);
        }

        void authenticate(ResultHandler handler);
    }

    private String mToken;
    private Authenticator mAuthenticator;

    public BFIDConnectPlugin() {
        super(KEY_NAME);
    }

    /**
     * Null is invalid rather than an error. The whole string must match Android's e-mail pattern,
     * so spaces around it fail; the scenes trim first.
     */
    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The e-mail of the account signed in last on this device, or null.
     */
    public static String getLastUsedEmailAddress() {
        // Null until an account has signed in through the Authenticator on this device.
        return preferences().getString(LAST_USED_EMAIL, null);
    }

    private static SharedPreferences preferences() {
        // Private to the app. The file is named after the class, so its keys do not mix with other
        // preferences.
        return MidaLor.getManager().getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Sets the user token to sign in with; null forgets it, so the next sign-in asks the
     * Authenticator.
     */
    public void cacheToken(String token) {
        mToken = token;
    }

    /**
     * Null removes the authenticator.
     */
    public void setAuthenticator(Authenticator authenticator) {
        mAuthenticator = authenticator;
    }

    /**
     * Answers the kept token, else the token of the Authenticator's sign-in with the params "email"
     * and "username". A failed sign-in answers a RaveException of the service's message.
     */
    @Override
    public void authenticate(final AuthenticationListener listener) {
        // A kept token answers at once with empty params and does not call the Authenticator, so
        // the e-mail and username are not sent again.
        if (mToken != null) {
            listener.onComplete(mToken, new HashMap<String, String>(), null);
        } else if (mAuthenticator == null) {
            // With neither a token nor an authenticator, the sign-in cannot go on. It answers a
            // configuration error instead of waiting.
            listener.onComplete(null, null, new RavePluginConfigurationException("No BigFish authenticator is set"));
        } else {
            mAuthenticator.authenticate(new Authenticator.ResultHandler() {
                @Override
                public void onAuthenticated(String token, String email, String username) {
                    // The token is kept before the listener hears, so the next authenticate
                    // answers with it without asking the Authenticator.
                    mToken = token;
                    // apply() writes in the background. A null e-mail removes the stored one.
                    preferences().edit().putString(LAST_USED_EMAIL, email).apply();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email", email);
                    params.put("username", username);
                    listener.onComplete(token, params, null);
                }

                @Override
                public void onFailed(String message) {
                    listener.onComplete(null, null, new RaveException(message));
                }
            });
        }
    }

    @Override
    public void logOut() {
        // Forgets only the token; the authenticator and the last used e-mail stay.
        mToken = null;
    }

    @Override
    public boolean isServiceAvailable() {
        // Always true; whether the service answers shows only when a call goes out.
        return true;
    }
}
