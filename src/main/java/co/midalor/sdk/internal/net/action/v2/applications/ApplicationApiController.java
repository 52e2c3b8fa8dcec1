/*
 * Hands the base controller the service manager and the RAVE server type, the same setup through
 * which the other controllers reach getServer and getGateway.
 */
package co.midalor.sdk.internal.net.action.v2.applications;

import co.midalor.sdk.internal.net.GGServiceManager;
import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.controllers.AbsApiController;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;

/**
 * The requests about the application. None is made yet.
 */
public class ApplicationApiController extends AbsApiController<RaveServer> {

    public ApplicationApiController(GGServiceManager serviceManager) {
        super(serviceManager, ServerType.RAVE);
    }
}
