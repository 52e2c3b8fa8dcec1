package co.midalor.sdk.internal.net;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds the server object for each server type, for the API controllers to send through.
 */
public class GGServiceManager {

    /**
     * One server per type. Registering a type again replaces its server.
     */
    private final Map<ServerType, Object> mServers = new EnumMap<ServerType, Object>(ServerType.class);

    public void registerServerByType(ServerType type, Object server) {
        mServers.put(type, server);
    }

    @SuppressWarnings("unchecked")
    public <S> S getServer(ServerType type) {
        return (S) mServers.get(type);
    }
}
