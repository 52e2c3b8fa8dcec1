package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.SignInResponse;

import java.net.SocketTimeoutException;

/**
 * Hears the account service's answer, on the main thread.
 */
public interface SignInListener {

    /**
     * @param response the answer; null when the service could not be reached or answered nothing
     *        readable
     * @param exception set when the service did not answer in time (the response is then null)
     */
    void onResponse(SignInResponse response, SocketTimeoutException exception);
}
