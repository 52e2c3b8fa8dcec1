/*
 * Routes named notifications to observer methods found by reflection. One instance lives in a
 * static field between initialize and destroy. addObserver keys a list of observer records by
 * event name. A notification is delivered either at once through dispatchNotification or
 * handleNotification, or later through postNotification, which queues an Android Message that
 * handleMessage unwraps on the handler's looper thread. Delivery calls each registered method with
 * the notification as its one argument.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Message;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NSNotificationCenter extends Handler {
    private static final String TAG = "NSNotificationCenter";

    public static final String BFG_NOTIFICATION_APP_PAUSE = "bfg_app_pause";
    public static final String BFG_NOTIFICATION_APP_RESUME = "bfg_app_resume";
    public static final String BFG_NOTIFICATION_APP_STOP = "bfg_app_stop";
    public static final String BFG_NOTIFICATION_NEW_PLAY_SESSION = "bfg_new_play_session";
    public static final String BFG_NOTIFICATION_ACTIVITY_RESUME = "bfg_activity_resume";
    public static final String BFG_NOTIFICATION_ACTIVITY_PAUSE = "bfg_activity_pause";

    /**
     * Maps each event name to its observers; a list stays in the map even after its last observer
     * is removed.
     */
    private ConcurrentHashMap<String, bfgObserverList> mEventObservers;

    static private NSNotificationCenter sDefaultCenter;

    /**
     * The Handler base is made by its no-argument constructor, so it binds to the looper of the
     * thread that calls initialize, and that thread must have one.
     */
    private NSNotificationCenter() {
        mEventObservers = new ConcurrentHashMap<>();
    }
    
    /**
     * Because the center is only created when none exists, repeated calls are harmless: a second
     * call logs a message and keeps the existing center with its observers.
     */
    public static synchronized void initialize() {
        if(sDefaultCenter == null) {
            bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
            sDefaultCenter = new NSNotificationCenter();
        } else {
            bfgLog.debug(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\nNSNotificationCenter was initialized elsewhere.");
        }
    }
    
    /**
     * Observers are cleared before the field is nulled. Afterwards defaultCenter returns null and
     * dispatchNotification does nothing until initialize runs again.
     */
    public static synchronized void destroy() {
        if(sDefaultCenter != null) {
            sDefaultCenter.clearAllObservers();
            sDefaultCenter = null;
        }
    }

    /**
     * Delivers synchronously on the caller's thread; does nothing when no center exists.
     */
    public static void dispatchNotification(NSNotification n) {
        if (sDefaultCenter != null) {
            sDefaultCenter.handleNotification(n);
        }
    }

    public static NSNotificationCenter defaultCenter() {
        return sDefaultCenter;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages whose obj is not a notification are ignored.
        if (msg.obj instanceof NSNotification) {
            NSNotification n = (NSNotification) msg.obj;
            handleNotification(n);
        }
    }

    private void clearAllObservers() {
        String strKey;
        if (mEventObservers != null) {
            Set<String> setKeys = mEventObservers.keySet();
            for (Iterator<String> iter = setKeys.iterator(); iter.hasNext();) {
                strKey = iter.next();
                bfgObserverList list = mEventObservers.get(strKey);
                list.removeAllObservers();
            }
            mEventObservers.clear();
        }
    }

    /**
     * Observers are looked up by exact event name; a null name, or an event with no list, delivers
     * nothing.
     */
    public void handleNotification(NSNotification n) {
        String evt = n.getName();
        if (evt != null) {
            bfgObserverList list = mEventObservers.get(evt);
            if (list != null) {
                list.notifyObservers(n);
            }
        }
    }

    public void postNotification(NSNotification n, long whenInSeconds) {
        // The delay is given in seconds and scaled by bfgConsts.MILLISECONDS_PER_SECOND. Even a
        // delay of 0 goes through the message queue, so observers run later on the looper, not
        // inside this call.
        sendMessageDelayed(n.getMessage(), whenInSeconds * bfgConsts.MILLISECONDS_PER_SECOND);
    }

    /**
     * Only a public method named strRoutine that takes a single NSNotification can be registered,
     * since getMethod searches public methods only. The get-or-create-then-put runs under the
     * map's lock, so two threads adding to a new event share one list. Any exception, such as a
     * missing method or a null observer, is caught and leaves nothing registered. An object
     * already on the event's list keeps its first method and sender.
     */
    public void addObserver(Object obs, String strRoutine, String strEvent, Object sender) {
        Method method = null;
        Class<?> params[] = new Class<?>[1];
        params[0] = NSNotification.class;
        synchronized (mEventObservers) {
            try {
                method = obs.getClass().getMethod(strRoutine, params);

                if (method != null) {
                    bfgObserverList list = mEventObservers.get(strEvent);
                    if (list == null) {
                        list = new bfgObserverList(strEvent);
                    }
                    list.addObserver(obs, method, sender);
                    mEventObservers.put(strEvent, list);
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Removes the observer from every event, whatever sender it registered with.
     */
    public void removeObserver(Object obs) {
        String strKey;
        Set<String> setKeys = mEventObservers.keySet();
        for (Iterator<String> iter = setKeys.iterator(); iter.hasNext();) {
            strKey = iter.next();
            bfgObserverList list = mEventObservers.get(strKey);
            list.removeObserver(obs, null);
        }
    }

    /**
     * A null sender removes the observer whatever sender it registered with; otherwise the stored
     * sender must be the same object.
     */
    public void removeObserver(Object obs, String strEvent, Object sender) {
        bfgObserverList list = mEventObservers.get(strEvent);
        if (list != null) {
            list.removeObserver(obs, sender);
        }
    }

    private static class bfgObserverList {
        private ConcurrentLinkedQueue<bfgObserverRec> mListeners = new ConcurrentLinkedQueue<>();

        public bfgObserverList(String strEventName) {}

        public void addObserver(Object obj, Method m, Object sender) {
            // Observers are matched by identity, so one object appears at most once per event
            // list.
            bfgObserverRec rec = findObserver(obj);

            if (rec == null) {
                rec = new bfgObserverRec(obj, m, sender);
                mListeners.add(rec);
            }
        }

        public int removeObserver(Object obj, Object sender) {
            bfgObserverRec rec = findObserver(obj);
            if ((rec != null) && ((sender == null) || (rec.mSender == sender))) {
                mListeners.remove(rec);
            }
            return mListeners.size();
        }

        public void removeAllObservers() {
            mListeners.clear();
        }

        private bfgObserverRec findObserver(Object obj) {

            bfgObserverRec rec = null;
            for (bfgObserverRec candidate : mListeners) {
                if (candidate.mObserver == obj) {
                    rec = candidate;
                    break;
                }
            }
            return rec;
        }

        public void notifyObservers(NSNotification n) {
            // Go through mListeners and call the
            // invoke method
            for (bfgObserverRec rec : mListeners) {
                // The queue iterator is weakly consistent, so observers can be added or removed
                // during delivery without a ConcurrentModificationException, and calls follow
                // registration order. Reflection failures, including exceptions the observer
                // method throws itself, are swallowed, so later observers still run.
                try {
                    rec.mSelector.invoke(rec.mObserver, n);
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ignored) {}
            }
        }

        private class bfgObserverRec {
            public Object mObserver = null;
            public Method mSelector = null;
            public Object mSender = null;

            public bfgObserverRec(Object obj, Method method, Object sender) {
                mObserver = obj;
                mSelector = method;
                mSender = sender;
            }
        }

    }
}
