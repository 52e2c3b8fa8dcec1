package com.telvator.bfglib;

import java.util.Hashtable;

/**
 * Looks up values in the nested tables that bfgSettings.readFromJSON builds, by a path of keys
 * separated by "/", for example "images" or "rules/images".
 */
public class NSObjectPathWalker {
    private final Hashtable<String, Object> mDictionary;

    private NSObjectPathWalker(Hashtable<String, Object> dictionary) {
        mDictionary = dictionary;
    }

    public static NSObjectPathWalker initWithDictionary(Hashtable<String, Object> dictionary) {
        return new NSObjectPathWalker(dictionary);
    }

    /**
     * Returns the value at the path, or null when a key is missing or a step before the last one
     * is not a table.
     */
    public Object objectFromPath(String path) {
        Object current = mDictionary;
        // split drops trailing empty pieces, so "rules/" looks up the same as "rules"; a leading
        // or doubled slash gives an empty key.
        for (String key : path.split("/")) {
            // A null or non-table value reached before the path ends gives null.
            if (!(current instanceof Hashtable)) {
                return null;
            }
            current = ((Hashtable<?, ?>) current).get(key);
        }
        // The last value may be of any type, a table included.
        return current;
    }
}
