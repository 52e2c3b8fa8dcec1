/*
 * Picks a device identifier on a background AsyncTask. It uses the advertising ID when one exists
 * and ad tracking isn't limited, otherwise ANDROID_ID cut to 32 characters, otherwise a random
 * 64-bit hex value. The choice is kept only in the deviceId field and is recomputed on each init.
 */
package co.midalor.sdk.internal;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import co.midalor.util.logger.RaveLog;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RaveDeviceIDManager {

    private Context context;
    private String deviceId;

    private static final String TAG = "RaveDeviceIDManager";

    /* Maximum length kept from the value stored in the "ANDROID_ID" key of
     * Settings.Secure.
     */
    private static final int DEVICE_ID_TRUNCATE_LENGTH = 32;

    public RaveDeviceIDManager(Context context) {
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns null until the task started by init has finished.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public String getOldDeviceId() {
        return null;
    }

    public void init() {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AdvertisingIdClient.Info idInfo = null;
                // Any exception from this lookup leaves idInfo null, which sends control to the
                // fallback branch.
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch(Exception ex) {
                    // Advertising ID unavailable; fall back to ANDROID_ID below.
                }

                if(idInfo != null && !idInfo.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(idInfo.getId())) {
                    // advertising ID
                    deviceId = idInfo.getId();
                    RaveLog.d(TAG, "ID loaded from AdvertisingIdClient: " + deviceId);

                } else {
                    // ANDROID_ID
                    deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (!TextUtils.isEmpty(deviceId)) {
                        RaveLog.d(TAG, "ID loaded from ANDROID_ID: " + deviceId);
                        if (deviceId.length() > DEVICE_ID_TRUNCATE_LENGTH) {
                            deviceId = deviceId.substring(0, DEVICE_ID_TRUNCATE_LENGTH);
                        }
                    }
                    // Runs when ANDROID_ID was null or empty. The random value lies in 0..2^64-1
                    // and toString(16) prints it in lowercase hex without leading zeros, so 255
                    // becomes "ff", and the result has at most 16 digits.
                    if (TextUtils.isEmpty(deviceId)) {
                        deviceId = new BigInteger(64, new SecureRandom()).toString(16);
                        RaveLog.d(TAG, "ID loaded from SecureRandom: " + deviceId);
                    }
                }
                return null;
            }
        }.execute();
    }

    public void completeDeviceIdUpgrade() {
    }


}
