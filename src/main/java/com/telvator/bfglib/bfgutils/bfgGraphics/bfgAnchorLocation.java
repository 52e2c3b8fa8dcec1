package com.telvator.bfglib.bfgutils.bfgGraphics;

/**
 * Where a view is anchored along one axis of the screen.
 */
public enum bfgAnchorLocation {
    /**
     * LEFT and RIGHT apply to the horizontal axis, TOP and BOTTOM to the vertical, CENTER to
     * either.
     */
    LEFT, RIGHT, TOP, BOTTOM, CENTER
}
