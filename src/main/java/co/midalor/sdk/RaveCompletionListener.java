package co.midalor.sdk;

/**
 * Success and failure reach the same method, told apart by the argument.
 */
public interface RaveCompletionListener {
    /**
     * @param exception null on success
     */
    void onComplete(RaveException exception);
}
