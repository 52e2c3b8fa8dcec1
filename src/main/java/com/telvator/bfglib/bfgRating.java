package com.telvator.bfglib;

/**
 * Holds whether the game may prompt the player to rate it. The choice is the setting
 * ratings_prompt (1 = enabled, anything else = disabled, missing = enabled), which the startup
 * settings also set.
 */
public class bfgRating {
    private static bfgRating sSharedInstance;

    private bfgRating() {
    }

    /**
     * Creates the shared instance.
     */
    public static void initialize() {
        sharedInstance();
    }

    /**
     * Creates the single instance on first use; synchronized so two threads cannot both see null
     * and build two.
     */
    public static synchronized bfgRating sharedInstance() {
        if (sSharedInstance == null) {
            sSharedInstance = new bfgRating();
        }
        return sSharedInstance;
    }

    public void enableRatingsPrompt() {
        // Stored as 1, the one value the setting reads as enabled.
        bfgSettings.set(bfgSettings.BFG_SETTING_RATING_ENABLED, 1);
    }

    public void disableRatingsPrompt() {
        bfgSettings.set(bfgSettings.BFG_SETTING_RATING_ENABLED, 0);
    }
}
