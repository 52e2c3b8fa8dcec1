package co.midalor.bigfishscenepack;

/**
 * The listener the Unity bridge gives to the sign-in, sign-up and account scenes; it hears the
 * sign-up data with the result.
 */
public interface BigFishSignUpListener extends BigFishSceneCompleteListener {
}
