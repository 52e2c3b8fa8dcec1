package com.telvator.bfglib.bfgCcs.button;

/**
 * Told when the player taps a CCS button.
 */
public interface bfgCcsButtonTapListener
{
    /**
     * Called after the button has been hidden, so the listener may show it again.
     */
    void onCcsButtonTapped(bfgCcsDialogButton button);
}
