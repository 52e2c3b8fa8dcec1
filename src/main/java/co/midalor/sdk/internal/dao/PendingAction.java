package co.midalor.sdk.internal.dao;

/**
 * A request to the Rave server that could not be sent for lack of network, kept to be sent later.
 */
public class PendingAction {

    /**
     * Null until inserted. The insert then sets it to the row ID, and sending orders actions by
     * this ID.
     */
    private Long id;
    /**
     * method and path must not be null. Their columns are NOT NULL, and binding a null string
     * throws.
     */
    private String method;
    private String path;
    private String body;

    public PendingAction(Long id, String method, String path, String body) {
        this.id = id;
        this.method = method;
        this.path = path;
        this.body = body;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The JSON body, or null.
     */
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
