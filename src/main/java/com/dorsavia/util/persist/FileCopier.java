/*
 * Offers a static helper that hands a single file copy to a timer as a one-off task. No instance
 * can be created from outside the class, and cancel does nothing, so dispose has nothing to stop.
 */
package com.dorsavia.util.persist;

import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.ll.LLTimer;

import java.io.File;
import java.io.IOException;

public class FileCopier implements Schedulable {
    private final static Log log = Logging.get(FileCopier.class);

    private FileCopier() {

    }

    /**
     * Copies the given file to the destination file asynchronously with the given timer.
     * @param src
     * @param dest
     * @param timer
     */
    public static void asyncCopy(final File src, final File dest, LLTimer timer) {
        // Rejects null paths on the caller's thread, before anything is scheduled.
        if (src == null || dest == null) {
            throw new NullPointerException();
        }
        timer.scheduleAt(new Runnable() {

            @Override
            public void run() {
                try {
                    Files.copy(src, dest);
                } catch (IOException e) {
                    // The failure is only logged; the caller of asyncCopy gets no result or
                    // exception.
                    log.error("Couldn't copy " + src + " to " + dest, e);
                }
            }
        }, 0);
    }

    @Override
    public void cancel() {
        // NOP
    }

    @Override
    public void dispose() {
        cancel();
    }

}
