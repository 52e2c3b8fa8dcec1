package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.internal.RaveSessionMediator;
import co.midalor.sdk.internal.RaveSystemManager;

import java.util.Collection;

/**
 * The current user and the lookup of accounts. Reached through MidaLor.usersManager.
 */
public class RaveUsersManager {

    /**
     * Called on every setCurrentUser that changes at least one field. Every field is listed when
     * there was no user before.
     */
    public interface RaveCurrentUserObserver {
        /**
         * @param changedFields the names of the fields that changed: "uuid", "username",
         *        "displayName", "email", "pictureURL", "thirdPartyId", "userState"
         */
        void userChanged(Collection<String> changedFields);
    }

    public interface RaveAccountExistsListener {
        /**
         * On failure exists and hasPassword are both false, so check the exception first.
         */
        void onComplete(boolean exists, boolean hasPassword, RaveException exception);
    }

    /**
     * Changes to the current user's profile; only the fields set are sent.
     */
    public static class RaveUserChanges {

        /**
         * Null means unchanged, so a null display name is never sent.
         */
        private String mDisplayName;

        public void setDisplayName(String displayName) {
            mDisplayName = displayName;
        }

        /**
         * Null when the display name is not changed.
         */
        public String getDisplayName() {
            return mDisplayName;
        }
    }

    /**
     * The user of the current session, null when there is none.
     */
    public RaveUser getCurrent() {
        // Null until a session is restored or created.
        return RaveSystemManager.getInstance().getMediator().getCurrentUser();
    }

    /**
     * Gets the current user anew from the server.
     */
    public void updateCurrent(RaveCompletionListener listener) {
        RaveSystemManager.getInstance().getMeManager().fetchCurrentUser(listener);
    }

    /**
     * Sends the changes to the server. A change the server refuses fails with code 440 and its
     * messages.
     */
    public void pushUserChanges(RaveUserChanges changes, RaveCompletionListener listener) {
        RaveSystemManager.getInstance().getMeManager().pushUserChanges(changes, listener);
    }

    public void addCurrentUserObserver(RaveCurrentUserObserver observer) {
        // The observers are static in the mediator, so they stay registered across a new
        // initialization until they are removed.
        RaveSessionMediator.addCurrentUserObserver(observer);
    }

    public void removeCurrentUserObserver(RaveCurrentUserObserver observer) {
        RaveSessionMediator.removeCurrentUserObserver(observer);
    }

    /**
     * Asks the server whether a BigFish account exists for the email, and whether it has a
     * password.
     */
    public void checkThirdPartyAccountExists(String email, RaveAccountExistsListener listener) {
        RaveSystemManager.getInstance().getUsersManager().checkAccountExists(email, listener);
    }
}
