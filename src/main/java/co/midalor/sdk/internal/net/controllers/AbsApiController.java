package co.midalor.sdk.internal.net.controllers;

import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.net.GGServiceManager;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.ServerType;

/**
 * Base of the API controllers, which make the requests of one part of a server's API.
 * Subclasses have a public constructor taking the GGServiceManager, through which
 * ManagersController creates them.
 *
 * @param <S> the type of the server the controller talks to
 */
public abstract class AbsApiController<S> {

    private final GGServiceManager mServiceManager;
    private final ServerType mServerType;

    protected AbsApiController(GGServiceManager serviceManager, ServerType serverType) {
        mServiceManager = serviceManager;
        mServerType = serverType;
    }

    protected S getServer() {
        // The server is looked up on every call, so the controller gets whatever server the
        // service manager holds for its type at that moment.
        return mServiceManager.<S>getServer(mServerType);
    }

    protected RaveServerGateway getGateway() {
        // The gateway comes from the shared RaveSystemManager instance, not from the service
        // manager.
        return RaveSystemManager.getInstance().getServerGateway();
    }
}
