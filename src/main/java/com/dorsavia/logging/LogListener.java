/*
 * Receives each event passed to LoggerFactory.fire, on the thread that fired it.
 */
package com.dorsavia.logging;

import java.util.EventListener;

public interface LogListener extends EventListener {

    void event(LogEvent event);
}
