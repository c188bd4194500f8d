/*
 * Times each wrapped task with System.nanoTime and passes the elapsed nanoseconds to a
 * LatencyRecorder.
 */
package com.dorsavia.event.wrapper;

import java.io.IOException;

public class LatencyRecorderWrapper implements RunnableWrapper {

    private final LatencyRecorder recorder;

    public LatencyRecorderWrapper(final LatencyRecorder recorder) throws IOException {
        this.recorder = recorder;
    }

    @Override
    public void run(final Runnable r) {
        long nanos = System.nanoTime();
        // If r.run() throws, no latency is recorded.
        r.run();
        long latency = System.nanoTime() - nanos;
        recorder.record(latency);
    }

}
