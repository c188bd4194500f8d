/*
 * Appends id=value lines to a .cap file and flushes them later through a timer-driven limiter, so
 * frequent writes do not each force a flush. Subclasses choose the file name prefix and which ids
 * they record.
 */
package com.dorsavia.ibus.srv.util;

import com.dorsavia.io.Files;
import com.dorsavia.timer.LLLimiter;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.util.Disposeable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class AbstractIdMappingPrinter implements Disposeable {

    private final PrintWriter writer;
    private final LLLimiter limiter;

    AbstractIdMappingPrinter(final File saveDir, // dir in which files will be printed
            final String prefix, final String suffix, final LLTimer timer) throws IOException {
        // The file is named prefix-suffix.cap inside saveDir, and an existing file of that name is
        // truncated on open.
        final File clientFile = new File(saveDir, prefix + '-' + suffix + ".cap");
        Files.mkdirs(saveDir);
        writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(clientFile))));

        final Runnable flush = new Runnable() {

            @Override
            public void run() {
                // Flushing and writing lock the same writer, so a flush never happens in the
                // middle of a line.
                synchronized (writer) {
                    writer.flush();
                }
            }
        };

        limiter = new LLLimiter(timer, flush);
    }

    private void flushLater() {
        limiter.invoke(100);
    }

    protected void write(final int id, final String value) {
        synchronized (writer) {
            writer.print(id);
            writer.write('=');
            writer.print(value);
            writer.write('\n');
        }
        // A flush is requested after every line, and the limiter decides when it actually runs.
        flushLater();
    }

    @Override
    public void dispose() throws Exception {
        writer.flush();
        writer.close();
    }
}
