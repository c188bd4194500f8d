/*
 * The allowance grows by bytesPerMillis per elapsed millisecond, is carried between calls in
 * leftover and is capped at bytesPerSecond. A read waits in sleeps of minRefill until the rounded
 * allowance is non-zero, then reads at most that many bytes. lastTime starts at 0, so the first
 * read sees a huge elapsed time and gets the full one-second burst.
 */
package com.dorsavia.netutils.io;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Limits the read throughput of a wrapped input stream. The throughput will not exceed the given rate in the long run,
 * but bursts may exceed it.
 */

public class SlowInputStream extends FilterInputStream implements Closeable {

    private final double bytesPerSecond;
    private final double bytesPerMillis;
    private final long minRefill;
    private long leftover;
    private long lastTime;

    public SlowInputStream(final InputStream wrapped, final double bytesPerSecond) {
        super(wrapped);
        this.bytesPerSecond = bytesPerSecond;
        this.bytesPerMillis = bytesPerSecond / 1000.0;
        // Milliseconds for one byte to accrue, at least 1: at 200 bytes per second, bytesPerMillis
        // is 0.2 and minRefill is 5.
        this.minRefill = Math.round(Math.max(1.0, 1.0 / this.bytesPerMillis));

        this.lastTime = 0L;
        this.leftover = 0L;
    }

    @Override
    public int read() throws IOException {
        long now = System.currentTimeMillis();
        long elapsed = now - this.lastTime;
        // With leftover 0 at 200 bytes per second, 12 ms elapsed gives 2.4, which rounds to 2; 2
        // ms gives 0.4, which rounds to 0 and triggers the wait.
        long allowed = Math.round(Math.min(leftover + elapsed * bytesPerMillis, bytesPerSecond));

        while (allowed == 0) {
            try {
                Thread.sleep(minRefill);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            now = System.currentTimeMillis();
            elapsed = now - this.lastTime;
            allowed = Math.round(Math.min(leftover + elapsed * bytesPerMillis, bytesPerSecond));
        }

        lastTime = now;
        // A single-byte read always consumes one unit, even if it returns -1.
        leftover = allowed - 1;

        return super.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        long now = System.currentTimeMillis();
        long elapsed = now - this.lastTime;
        long allowed = Math.round(Math.min(leftover + elapsed * bytesPerMillis, bytesPerSecond));

        while (allowed == 0) {
            try {
                Thread.sleep(minRefill);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            now = System.currentTimeMillis();
            elapsed = now - this.lastTime;
            allowed = Math.round(Math.min(leftover + elapsed * bytesPerMillis, bytesPerSecond));
        }

        // With allowed 2 and len 1024, at most 2 bytes are requested.
        int room = (int) Math.min(allowed, (long) len);

        final int done = super.read(b, off, room);

        lastTime = now;
        // At end of input leftover is not changed, but lastTime still moves to now, so time
        // accrued since the previous read is dropped.
        if (done >= 0) {
            leftover = allowed - done;
        }

        return done;
    }

}
