package com.dorsavia.util.persist;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.util.ffs.FFS;

import java.io.File;
import java.io.IOException;

@Deprecated
class FFSCopier extends AbstractSchedulable {

    private final static Log log = Logging.get(FFSCopier.class);

    private final FFS ffs;
    private final File dest;

    /**
     * Creates a new FFS copier with the given timer.
     * @param ffs The FFS to copy
     * @param dest Destination directory
     * @param timer Timer to use for the copier.
     * @param period period between two copies
     */
    public FFSCopier(FFS ffs, File dest, LLTimer timer, long period) {
        super(timer, period);
        this.ffs = ffs;
        this.dest = dest;
        // Fields are assigned before scheduling so the first run already sees ffs and dest.
        schedule();
    }

    @Override
    protected void doStuff() {
        try {
            ffs.copyTo(dest, true);
        } catch (IOException e) {
            // Failure is only logged; the next period tries the copy again.
            log.fatal("Failed to copy data into " + dest, e);
        }
    }

}
