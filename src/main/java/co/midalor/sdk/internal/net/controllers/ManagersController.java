package co.midalor.sdk.internal.net.controllers;

import android.content.Context;

import co.midalor.sdk.internal.net.GGServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the servers (through its GGServiceManager) and one instance of each registered API
 * controller.
 */
public class ManagersController {

    private final GGServiceManager mServiceManager = new GGServiceManager();
    private final Map<Class<?>, AbsApiController<?>> mControllers = new HashMap<Class<?>, AbsApiController<?>>();

    public ManagersController(Context context) {
    }

    public GGServiceManager getServiceManager() {
        return mServiceManager;
    }

    /**
     * Creates the controller through its constructor taking the GGServiceManager.
     */
    public void addToRegistry(Class<? extends AbsApiController<?>> cls) throws NoSuchMethodException,
            InstantiationException, IllegalAccessException, InvocationTargetException {
        // Registering the same class again replaces the earlier instance. Without a public
        // constructor taking GGServiceManager, getConstructor throws NoSuchMethodException.
        mControllers.put(cls, cls.getConstructor(GGServiceManager.class).newInstance(mServiceManager));
    }

    public <T> T getController(Class<T> cls) {
        // The lookup uses the exact registered class, so a controller is not found under a parent
        // class. An unregistered class gives null, which cls.cast passes through.
        return cls.cast(mControllers.get(cls));
    }
}
