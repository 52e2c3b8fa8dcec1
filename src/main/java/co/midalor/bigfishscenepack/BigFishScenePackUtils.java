/*
 * Decides whether a RaveException means the device has no network connection, through one shared
 * instance. An exception counts as no-network when it is a RaveNoNetworkException or when its
 * message equals the disconnected-network message below, ignoring case. A null exception is logged
 * as an error and yields false.
 */
package co.midalor.bigfishscenepack;

import android.text.TextUtils;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.util.logger.RaveLog;

public class BigFishScenePackUtils {

        /**
         * Compared case-insensitively in isNoNetworkRaveException, so
         * "NET::ERR_INTERNET_DISCONNECTED" matches as well.
         */
        public static final String BFG_NO_NETWORK_CONNECTION_ERROR_MESSAGE = "net::ERR_INTERNET_DISCONNECTED";
        /**
         * Created eagerly when the class loads; with the private constructor, getInstance is the
         * only way to reach an instance.
         */
        private static final BigFishScenePackUtils sSharedInstance = new BigFishScenePackUtils();
        private static final String TAG = BigFishScenePackUtils.class.getSimpleName();

        // CONSTRUCTOR
        private BigFishScenePackUtils() {

        }

        public static BigFishScenePackUtils getInstance() {
                return sSharedInstance;
        }

        public boolean isNoNetworkRaveException(RaveException aException) {
                // Default to false
                boolean returningValue = false;

                if (aException == null) {
                        RaveLog.e(TAG, "Null RaveException received. Returning false for NoNetworkRaveException");
                } else {
                        // A RaveNoNetworkException means there is no network connection
                        if (aException instanceof RaveNoNetworkException) {
                                returningValue = true;
                        } else if (!TextUtils.isEmpty(aException.getMessage()) && aException.getMessage().equalsIgnoreCase(BFG_NO_NETWORK_CONNECTION_ERROR_MESSAGE)) {
                                // Can also check for equality against the BFG error message that comes when NO Internet Connection
                                returningValue = true;
                        }
                }

                return returningValue;

        }
}
