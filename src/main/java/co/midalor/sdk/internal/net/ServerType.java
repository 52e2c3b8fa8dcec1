package co.midalor.sdk.internal.net;

/**
 * The servers the SDK talks to.
 */
public enum ServerType {
    /** The Rave server at the setting General.ServerURL. */
    RAVE
}
