package com.telvator.bfglib;

/**
 * Implemented by the game to hear bfgManager.pauseApp() and resumeApp() requests, for example
 * while the library shows one of its own screens over the game.
 */
public interface bfgManagerPauseResumeDelegate {
    /**
     * Called when the first pause request arrives.
     */
    void bfgManagerShouldPauseGame();

    /**
     * Called when the last pause request has been balanced by a resume.
     */
    void bfgManagerShouldResumeGame();
}
