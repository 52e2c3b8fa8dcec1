package co.midalor.sdk.core;

/**
 * A Rave user as the server describes it. The uuid (32 alphanumeric characters) identifies it.
 */
public class RaveUser {

    public enum RaveUserState {
        /** A session of the device with no sign-in: a guest. */
        ANONYMOUS,
        /** Signed in with a connect plugin. */
        AUTHENTICATED
    }

    private final String mUuid;
    private final String mUsername;
    private final String mDisplayName;
    private final String mEmail;
    private final String mPictureURL;
    private final String mThirdPartyId;
    /**
     * Decides isGuest. Only ANONYMOUS counts as a guest; a null state does not.
     */
    private final RaveUserState mUserState;

    /**
     * Every field is final, so a change comes as a new RaveUser, which
     * RaveSessionMediator.setCurrentUser compares field by field. Any field but uuid may be null
     * (see RaveMeManager.parseUser).
     */
    public RaveUser(String uuid, String username, String displayName, String email, String pictureURL,
            String thirdPartyId, RaveUserState userState) {
        mUuid = uuid;
        mUsername = username;
        mDisplayName = displayName;
        mEmail = email;
        mPictureURL = pictureURL;
        mThirdPartyId = thirdPartyId;
        mUserState = userState;
    }

    public String getUuid() {
        return mUuid;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPictureURL() {
        return mPictureURL;
    }

    /**
     * The ID of the user's BigFish account, null when there is none.
     */
    public String getThirdPartyId() {
        return mThirdPartyId;
    }

    public RaveUserState getUserState() {
        return mUserState;
    }

    public boolean isGuest() {
        return mUserState == RaveUserState.ANONYMOUS;
    }
}
