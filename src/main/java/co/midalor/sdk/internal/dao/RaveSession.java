package co.midalor.sdk.internal.dao;

/**
 * The session the server gave this device: its ID (sid) and the uuid of its user. There is one
 * row, the current session.
 */
public class RaveSession {

    /**
     * The key of the one row that holds the current session.
     */
    public static final long CURRENT_SESSION_ID = 1L;

    /**
     * Null until the row is inserted.
     */
    private Long id;
    /**
     * sid and uuid must not be null. Their columns are NOT NULL, and binding a null string throws.
     */
    private String sid;
    private String uuid;
    /** The session was made while the device ID was not known yet. */
    private boolean deviceIdDeferred;
    /** The key of the connect plugin the session was signed in with; null when not signed in with one. */
    private String authPluginKey;

    public RaveSession(Long id, String sid, String uuid, boolean deviceIdDeferred, String authPluginKey) {
        this.id = id;
        this.sid = sid;
        this.uuid = uuid;
        this.deviceIdDeferred = deviceIdDeferred;
        this.authPluginKey = authPluginKey;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean getDeviceIdDeferred() {
        return deviceIdDeferred;
    }

    public void setDeviceIdDeferred(boolean deviceIdDeferred) {
        this.deviceIdDeferred = deviceIdDeferred;
    }

    public String getAuthPluginKey() {
        return authPluginKey;
    }

    public void setAuthPluginKey(String authPluginKey) {
        this.authPluginKey = authPluginKey;
    }
}
