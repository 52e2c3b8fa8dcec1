package co.midalor.sdk;

/**
 * The result of a scene. The ordinal is sent to Unity, so the order of the values is fixed:
 * 0 successful, 1 canceled, 2 error.
 */
public enum RaveCallbackResult {
    /**
     * Ordinal 0. New values may only be added at the end, so that the numbers sent to Unity keep
     * their meaning.
     */
    RESULT_SUCCESSFUL,
    RESULT_CANCELED,
    RESULT_ERROR
}
