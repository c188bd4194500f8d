/*
 * Serializes diff output as one in-memory JSON array whose elements are arrays: [] separates
 * files, [text] holds a file name or notice, and [oldLine, newLine, extension, text] holds a line
 * or hunk header, with 0 for the absent side. Line text passes through
 * PasswordUtil.hidePasswordsXML. Each element consumes a token, so skip and limit select a page,
 * and filling the page throws Stop to abort the rest.
 */
package com.dorsavia.psrv.util.vcs.diff;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.dorsavia.psrv.http.PasswordUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.diff.RawText;

public class JsonDiffOutput implements DiffOutput {
    private final int limit;
    private final int skip;

    /**
     * Shared instance that records no stack trace, since fillInStackTrace returns it unchanged.
     */
    public static class Stop extends RuntimeException {
        public static final Stop INSTANCE = new Stop();

        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }
    }

    private int token = 0;
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private JsonGenerator gen;
    private String currentFileExt;

    public JsonDiffOutput(int limit, int skip) throws IOException {
        this.limit = limit;
        this.skip = skip;
        gen = new JsonFactory().createGenerator(out);
        gen.writeStartArray();
    }

    /**
     * Output is complete only after close, which writes the closing bracket and flushes the
     * generator into the buffer.
     */
    public byte[] toByteArray() {
        return out.toByteArray();
    }

    private void writeLine(int before, int after, String content) {
        if (takeToken()) return;
        try {
            gen.writeStartArray();

            gen.writeNumber(before);
            gen.writeNumber(after);
            gen.writeString(currentFileExt);
            gen.writeString(content);

            gen.writeEndArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void writeOther(String content) {
        if (takeToken()) return;
        try {
            gen.writeStartArray();
            gen.writeString(content);
            gen.writeEndArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void writeEmptyLine() {
        if (takeToken()) return;
        try {
            gen.writeStartArray();
            gen.writeEndArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void writeBinary() {
        writeOther("\\ Binary file differs");
    }

    @Override
    public void writeContextLine(RawText text, int cur, int bCur) {
        writeLine(cur + 1, bCur + 1, PasswordUtil.hidePasswordsXML(text.getString(cur)));
    }

    @Override
    public void writeRemovedLine(RawText text, int cur) {
        writeLine(cur + 1, 0, PasswordUtil.hidePasswordsXML(text.getString(cur)));
    }

    @Override
    public void writeAddedLine(RawText text, int cur) {
        writeLine(0, cur + 1, PasswordUtil.hidePasswordsXML(text.getString(cur)));
    }

    @Override
    public void writeNoNewLine() {
        writeOther("\\ No new line at the end");
    }

    @Override
    public void writeFilename(String path) {
        writeEmptyLine();
        writeOther(path);

        // The extension is recorded even when the name element was skipped, so later lines on the
        // page keep the right file type.
        currentFileExt = getFileExtension(path);
    }

    @Override
    public void writeHunkHeader(int aStartLine, int aEndLine, int bStartLine, int bEndLine) {
        writeLine(0, 0, DiffOutput.getHunkHeaderCode(aStartLine, aEndLine, bStartLine, bEndLine));
    }

    /**
     * token is incremented first; with skip 2 and limit 3, the first call is dropped, the second
     * to fourth are written, and the fifth throws Stop.
     */
    private boolean takeToken() {
        token++;
        if(token >= skip + limit) throw Stop.INSTANCE;
        return (token < skip);
    }

    @Override
    public void close() throws IOException {
        gen.writeEndArray();
        gen.close();
    }

    /**
     * Only the last path segment is searched; a name without a dot gives an empty extension.
     */
    private static String getFileExtension(String fullName) {
        String fileName = new File(fullName).getName();
        int dotIndex = fileName.lastIndexOf('.');
        return (dotIndex == -1) ? "" : fileName.substring(dotIndex + 1);
    }
}
