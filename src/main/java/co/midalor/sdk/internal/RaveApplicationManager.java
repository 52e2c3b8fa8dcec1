package co.midalor.sdk.internal;

/**
 * The application's operations, through ApplicationApiController. None is made yet.
 */
public class RaveApplicationManager {

    /**
     * Takes the shared session mediator, as the other managers do.
     */
    public RaveApplicationManager(RaveSessionMediator mediator) {
    }
}
