package com.telvator.bfglib.bfgutils.bfgGraphics;

import android.graphics.Rect;

/**
 * A rectangle given by its origin and size, as the game passes bounds.
 */
public class bfgRect {
    private final Rect mRect;

    public bfgRect(int x, int y, int width, int height) {
        // Rect takes edges: (10, 20, 100, 50) gives right 110 and bottom 70.
        mRect = new Rect(x, y, x + width, y + height);
    }

    public bfgRect(Rect rect) {
        mRect = new Rect(rect);
    }

    public Rect getRect() {
        return new Rect(mRect);
    }
}
