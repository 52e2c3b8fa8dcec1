package com.telvator.bfglib;

/**
 * Tells the game about its own downloads (component "game") made through bfgDownloadService.
 */
public class bfgDownload {
    /**
     * Observers register by this name; the notification carries no object, so they read the status
     * from the database.
     */
    public static final String BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED = "BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED";

    /**
     * Sent at once, not queued, so observers can still read the download's row through
     * bfgManagerInternal.getDownloadDb() before a finished download is removed from it.
     */
    public static void downloadStatusChanged() {
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName(BFGDOWNLOAD_NOTIFICATION_STATUS_CHANGED, null));
    }
}
