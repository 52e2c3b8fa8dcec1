package co.midalor.bigfishscenepack;

import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;

/**
 * Hears the result of a scene of the pack, with the data of a sign-up when the scene made one.
 */
public interface BigFishSceneCompleteListener {

    /**
     * @param signUpData null unless the flow signed a new account up
     */
    void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException exception);
}
