package co.midalor.bigfishscenepack;

import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;

/**
 * Hears whether a password reset was sent, and to which e-mail address.
 */
public interface BigFishForgotPasswordListener {

    /**
     * On success the address is the service's useremail; on a refusal it is the address typed.
     */
    void onSceneComplete(RaveCallbackResult result, RaveException exception, String emailAddress);
}
