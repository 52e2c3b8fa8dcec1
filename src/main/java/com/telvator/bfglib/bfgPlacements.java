package com.telvator.bfglib;

/**
 * Public entry to placements: the game logs named moments here, and SDK screens suppress
 * placements while they are up. The work is done by bfgPlacementsInternal.
 */
public abstract class bfgPlacements {

    public static bfgPlacements sharedInstance() {
        // The instance is held by bfgPlacementsInternal; this class only declares the public
        // calls.
        return bfgPlacementsInternal.sSharedInstance;
    }

    /**
     * Counted: each true must be matched by a false before placements show again.
     */
    public abstract void setSuppressPlacement(boolean suppressPlacements);

    public abstract void logPlacement(String placementName);
}
