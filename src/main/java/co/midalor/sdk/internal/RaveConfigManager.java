package co.midalor.sdk.internal;

import android.content.Context;

/**
 * Holder of the application's configuration from the server. Nothing is fetched yet.
 */
public class RaveConfigManager {

    public RaveConfigManager(Context context, RaveSessionMediator mediator) {
    }
}
