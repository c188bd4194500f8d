/*
 * Handler that writes each TimeInfo through the profiler's per-category LatencyLogger, which
 * getLogger creates on first use.
 */
package com.dorsavia.util.prof;

public class LoggingHandler implements TimeInfoHandler {
    private final Profiler prof;

    public LoggingHandler(Profiler prof) {
        this.prof = prof;
    }

    public void handle(TimeInfo time, String category) throws Exception {
        prof.getLogger(category).log(time);
    }
}
