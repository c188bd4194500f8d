package com.dorsavia.ibus;

/**
 * {@link IBusClient} handler for errors received from the server
 */
public interface ErrorHandler {
    /**
     * Declares a received error
     *
     * @param msg error message
     */
    void onError(String msg);
}
