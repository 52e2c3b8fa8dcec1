package com.telvator.bfglib.bfgutils;

import org.json.JSONArray;

/**
 * Result of an asynchronous fetch: the parsed result, or a message with the server's errors.
 */
public interface bfgOnCompleteListener<T> {
    void onSuccess(T result);

    /**
     * Called instead of onSuccess. errors holds the server's error entries, next to the message.
     */
    void onFailed(String message, JSONArray errors);
}
