package com.telvator.bfglib;

import android.os.Message;

/**
 * A named notification with an optional object, delivered by NSNotificationCenter either at once
 * or later through its message queue.
 */
public class NSNotification {
    private final String mName;
    private final Object mObject;

    private NSNotification(String name, Object object) {
        mName = name;
        mObject = object;
    }

    public static NSNotification notificationWithName(String name, Object object) {
        return new NSNotification(name, object);
    }

    public String getName() {
        return mName;
    }

    public Object getObject() {
        return mObject;
    }

    /**
     * A new Message each call, so the same notification can be queued more than once.
     */
    public Message getMessage() {
        // Message.obtain takes from the shared pool, and a sent Message belongs to its queue, so
        // one is never reused across sends.
        Message message = Message.obtain();
        // The handler gets the notification itself back from obj, with its name and object.
        message.obj = this;
        return message;
    }
}
