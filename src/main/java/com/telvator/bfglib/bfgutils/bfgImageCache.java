package com.telvator.bfglib.bfgutils;

import com.squareup.picasso.LruCache;

/**
 * Memory cache for downloaded images, sized at an eighth of the heap.
 */
public class bfgImageCache extends LruCache {
    public bfgImageCache() {
        // Capped before the int cast; a 512 MB heap gives a 64 MB cache.
        super((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
    }
}
