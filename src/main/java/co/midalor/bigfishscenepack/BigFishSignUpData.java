package co.midalor.bigfishscenepack;

/**
 * What the player gave when signing an account up.
 */
public class BigFishSignUpData {
    /** The player asked for the newsletter. */
    public boolean acceptedNewsletter;
    /** The player is old enough to have an account (13 or older by the birth year). */
    public boolean passedCoppaCheck;
    /** The birth year as the player typed it. */
    public String birthYear;
}
