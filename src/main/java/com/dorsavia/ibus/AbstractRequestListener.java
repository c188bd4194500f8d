/*
 * Base request listener that turns timeouts and interrupts into exceptions and passes them to
 * onError, which by default logs them. Subclasses can override onError to handle all three cases
 * in one place.
 */
package com.dorsavia.ibus;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.concurrent.TimeoutException;

public abstract class AbstractRequestListener implements RequestListener {

    private static final Log log = Logging.get(AbstractRequestListener.class);

    @Override
    public void onTimeout() throws Exception {
        onError(new TimeoutException("Timeout occurred on " + this));
    }

    @Override
    public void onError(Exception error) throws Exception {
        log.error("Error occurred on " + this + ": " + error, error);
    }

    @Override
    public void onInterrupt() throws Exception {
        onError(new InterruptedException("Request interrupted: " + this));
    }
}
