package co.midalor.sdk.internal;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager.RaveCurrentUserObserver;
import co.midalor.sdk.internal.dao.DaoSession;
import co.midalor.sdk.internal.dao.RaveSession;
import co.midalor.sdk.internal.net.controllers.ManagersController;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared state of the SDK's internals: the context, the database, the API controllers, and the
 * current session with its user, which it keeps in the database so they outlive the process.
 *
 * The login-status listeners and current-user observers are static, so they stay registered
 * across a new initialization.
 */
public class RaveSessionMediator {

    /**
     * Copy-on-write, so a listener may add or remove itself during a notification without a
     * ConcurrentModificationException. One added during a notification is not called in it.
     */
    private static final List<RaveLoginStatusListener> sLoginStatusListeners =
            new CopyOnWriteArrayList<RaveLoginStatusListener>();
    private static final List<RaveCurrentUserObserver> sCurrentUserObservers =
            new CopyOnWriteArrayList<RaveCurrentUserObserver>();

    private Context mContext;
    private DaoSession mDaoSession;
    private ManagersController mManagersController;

    /**
     * Volatile, so a session set on one thread is seen by readers on others.
     */
    private volatile RaveSession mSession;
    private volatile RaveUser mCurrentUser;

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setDaoSession(DaoSession daoSession) {
        mDaoSession = daoSession;
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    public void setManagersController(ManagersController managersController) {
        mManagersController = managersController;
    }

    public ManagersController getManagersController() {
        return mManagersController;
    }

    /**
     * Loads the session kept in the database and its user; both stay null when there is none.
     */
    public void restoreSession() {
        // At most one session is kept, under the fixed CURRENT_SESSION_ID.
        RaveSession session = mDaoSession.getRaveSessionDao().load(RaveSession.CURRENT_SESSION_ID);
        RaveUser user = session == null ? null : mDaoSession.getRaveUserDao().load(session.getUuid());
        // A kept session whose user row is missing is ignored, and both fields keep the values
        // they had.
        if (user != null) {
            mSession = session;
            mCurrentUser = user;
        }
    }

    /**
     * The current session, null when the device has none.
     */
    public RaveSession getSession() {
        return mSession;
    }

    public RaveUser getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Makes the session the server gave the current one and keeps it. The current-user
     * observers and the login-status listeners hear of it.
     */
    public void setSession(String sid, RaveUser user, boolean deviceIdDeferred, String authPluginKey) {
        // Always the same ID, so the new session replaces the kept one.
        RaveSession session = new RaveSession(RaveSession.CURRENT_SESSION_ID, sid, user.getUuid(), deviceIdDeferred,
                authPluginKey);
        // Kept before the fields change. The observers then hear of the user before the
        // login-status listeners hear LOGGED_IN.
        mDaoSession.getRaveSessionDao().insertOrReplace(session);
        mSession = session;
        setCurrentUser(user);
        notifyLoginStatus(RaveLoginStatus.LOGGED_IN, null);
    }

    /**
     * Replaces the current user with the server's newer copy and keeps it. The observers hear
     * the names of the fields that changed, if any.
     */
    public void setCurrentUser(RaveUser user) {
        // Written even when no field changed.
        mDaoSession.getRaveUserDao().insertOrReplace(user);
        RaveUser previous = mCurrentUser;
        mCurrentUser = user;

        List<String> changedFields = new ArrayList<String>();
        // With no previous user every field counts as changed. TextUtils.equals counts two nulls
        // as equal.
        if (previous == null || !TextUtils.equals(previous.getUuid(), user.getUuid())) {
            changedFields.add("uuid");
        }
        if (previous == null || !TextUtils.equals(previous.getUsername(), user.getUsername())) {
            changedFields.add("username");
        }
        if (previous == null || !TextUtils.equals(previous.getDisplayName(), user.getDisplayName())) {
            changedFields.add("displayName");
        }
        if (previous == null || !TextUtils.equals(previous.getEmail(), user.getEmail())) {
            changedFields.add("email");
        }
        if (previous == null || !TextUtils.equals(previous.getPictureURL(), user.getPictureURL())) {
            changedFields.add("pictureURL");
        }
        if (previous == null || !TextUtils.equals(previous.getThirdPartyId(), user.getThirdPartyId())) {
            changedFields.add("thirdPartyId");
        }
        if (previous == null || previous.getUserState() != user.getUserState()) {
            changedFields.add("userState");
        }

        // The observers are called on the caller's thread and share one list of names.
        if (!changedFields.isEmpty()) {
            for (RaveCurrentUserObserver observer : sCurrentUserObservers) {
                observer.userChanged(changedFields);
            }
        }
    }

    public static void addLoginStatusListener(RaveLoginStatusListener listener) {
        sLoginStatusListeners.add(listener);
    }

    /**
     * Runs on the caller's thread, and a listener that throws stops the ones after it.
     */
    public static void notifyLoginStatus(RaveLoginStatus status, RaveException exception) {
        for (RaveLoginStatusListener listener : sLoginStatusListeners) {
            listener.onLoginStatusChanged(status, exception);
        }
    }

    public static void addCurrentUserObserver(RaveCurrentUserObserver observer) {
        sCurrentUserObservers.add(observer);
    }

    public static void removeCurrentUserObserver(RaveCurrentUserObserver observer) {
        sCurrentUserObservers.remove(observer);
    }
}
