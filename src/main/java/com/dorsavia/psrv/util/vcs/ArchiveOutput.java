/*
 * Carries the FileConsumer through JGit's archive output slot to AppendToZipFormat.putEntry. The
 * wrapped stream is kept only so that JGit's close reaches it.
 */
package com.dorsavia.psrv.util.vcs;

import com.dorsavia.agent.br.FileConsumer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

class ArchiveOutput implements Closeable {
    final OutputStream dummyOut;
    final FileConsumer zipper;

    public ArchiveOutput(OutputStream dummyOut, FileConsumer zipper) {
        this.dummyOut = dummyOut;
        this.zipper = zipper;
    }

    @Override
    public void close() throws IOException {
        dummyOut.close();
    }
}
