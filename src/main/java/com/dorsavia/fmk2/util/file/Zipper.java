/*
 * Builds a zip archive entry by entry, writing to a given stream or to an in-memory buffer. Every
 * add method first checks this instance's set of used paths, skipping and warning on a repeat. It
 * then opens a new entry named with the optional prefix and writes the data through a counting
 * stream placed in front of the ZipOutputStream. Child instances share the parent's zip and
 * counter but add their own prefix and keep their own set of used paths. close must be called
 * before the archive bytes are complete.
 */
package com.dorsavia.fmk2.util.file;

import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip building facility.
 */
public class Zipper implements FileAdder, Closeable {

    private static final Log log = Logging.get(Zipper.class);

    private final String prefix;
    private final OutputStream out;
    /**
     * Wraps zip, so it counts only data written through it; entry headers written by putNextEntry
     * bypass it.
     */
    private final CountingOutputStream zipOut;
    private Charset charset = StandardCharsets.UTF_8;
    private final ZipOutputStream zip;
    /**
     * Keys are paths without the prefix, and each instance has its own map. A parent and a child
     * can therefore both pass this check for the same full name, and ZipOutputStream then rejects
     * the repeat with a ZipException.
     */
    private final HashMap<String, Object> cache = new HashMap<>();


    /**
     * The only constructor whose out suits toByteArray.
     */
    public Zipper() {
        this(new ByteArrayOutputStream(512*1024));
    }

    public Zipper(OutputStream out) {
        this.out = out;
        this.zip = new ZipOutputStream(out);
        this.zipOut = new CountingOutputStream(zip);
        prefix = null;
    }

    /**
     * Prefixes are joined with no separator, so a parent with "a/" and a child prefix "b/" give
     * entries under "a/b/". out stays null, so getOutputStream returns null here.
     */
    public Zipper(Zipper parent, String prefix) {
        this.prefix = (parent.prefix == null) ? prefix : parent.prefix + prefix;
        this.zip = parent.zip;
        this.zipOut = parent.zipOut; // shares the underlying pipeline for byte counting
        this.out = null;
    }

    public void addRecursively(String path, Path dir) throws IOException {
        addRecursively(path, dir, null);
    }

    public void addRecursively(String path, Path dir, Predicate<String> accept) throws IOException {
        // Normalizes the local entry prefix, for example "docs" or "docs/" to "docs/", and "a\b"
        // to "a/b/" where the separator is a backslash.
        final String prefix = (path + "/").replace(File.separator, "/").replace("//", "/");
        // The stream must be closed to release directory handles, hence try-with-resources; the
        // walk includes dir itself, which the isFile test filters out.
        try (Stream<Path> files = Files.walk(dir)) {
            files.forEach(p -> {
                if (p.toFile().isFile()) {
                    try {
                        // The filter sees the path relative to dir, without the prefix: for dir /x
                        // and file /x/sub/a.txt under "docs" it tests "sub/a.txt" and adds
                        // "docs/sub/a.txt".
                        final String pathInZip = dir.relativize(p).toString().replace(File.separator, "/");
                        // by default add everything
                        if ((accept == null) || accept.test(pathInZip)) {
                            addFile(prefix + pathInZip, p);
                        }
                    } catch (IOException e) {
                        // forEach cannot throw checked exceptions, so the IOException escapes
                        // addRecursively wrapped in a RuntimeException.
                        throw new RuntimeException(e);
                    }
                }
            });
        }
    }

    @Override
    public void addFile(String path, Path file) throws IOException {
        if (log.isDebugEnabled()) {
            logAdd(path, "Adding file %s", file);
        }
        // A missing file only logs a warning and does not reserve its path, because preAdd runs
        // after this check.
        if (file.toFile().exists()) {
            if (preAdd(path)) {
                zip.putNextEntry(entry(path));
                try (FileInputStream in = new FileInputStream(file.toFile())) {
                    pipe(in, zipOut);
                }
            }
        } else {
            log.warn("Cannot add to zip. File not found: " + file);
        }
    }

    /**
     * Reserves path on first use and returns true; a repeat returns false without throwing, so
     * callers silently skip the data.
     */
    private boolean preAdd(String path) {
        final boolean already = !canAdd(path);
        if (already) {
            log.warn("Entry already added: %s", path);
        } else {
            cache.put(path, Boolean.TRUE);
        }
        return !already;
    }

    public boolean canAdd(String path) {
        return !cache.containsKey(path);
    }

    @Override
    public void addText(String path, String data) throws IOException {
        if (log.isDebugEnabled()) {
            logAdd(path, "Adding text: %s", data);
        }
        if (preAdd(path)) {
            // putNextEntry closes any open entry first, so no explicit closeEntry is needed
            // between adds.
            zip.putNextEntry(entry(path));
            zipOut.write(data.getBytes(charset));
        }
    }

    /**
     * Callers pass unprefixed paths; the prefix is applied only here and in logAdd.
     */
    protected ZipEntry entry(String path) {
        return prefix == null ? new ZipEntry(path) : new ZipEntry(prefix + path);
    }

    public void addBytes(String path, byte[] data) throws IOException {
        if (log.isDebugEnabled()) {
            logAdd(path, "Adding bytes (len=%d)", data.length);
        }
        if (preAdd(path)) {
            zip.putNextEntry(entry(path));
            zipOut.write(data);
        }
    }

    /**
     * Pipes a given input streams to the zip output stream
     */
    public void addBytes(String path, InputStream in) throws IOException {
        if (log.isDebugEnabled()) {
            logAdd(path, "Adding bytes (path=%s)", path);
        }
        // The caller's stream is read up to its end into the new entry.
        if (preAdd(path)) {
            zip.putNextEntry(entry(path));
            pipe(in, zipOut);
        }
    }

    public void addToStream(String path, ThrowingConsumer<OutputStream> out) throws IOException {
        if (log.isDebugEnabled()) {
            logAdd(path, "Adding bytes in stream (path=%s)", path);
        }
        if (preAdd(path)) {
            zip.putNextEntry(entry(path));
            try {
                // The consumer writes the entry body straight into the counting stream.
                out.accept(zipOut);
            } catch(RuntimeException e) {
                // A RuntimeException carrying an IOException is rethrown as an IOException so
                // callers see one checked failure type; anything else is rethrown unchanged.
                final Throwable cause = e.getCause();
                if(cause instanceof IOException) {
                    throw new IOException("Zip output failure", cause);
                }
                throw e;
            }
        }
    }


    /**
     * Called only under isDebugEnabled, so String.format is skipped when debug logging is off.
     */
    private void logAdd(String path, String format, java.lang.Object... args) {
        if (prefix != null) {
            path = prefix + path;
        }
        log.debug("%s - %s", path, String.format(format, args));
    }

    /**
     * Closing writes the central directory and closes out; on a child it closes the stream shared
     * with the parent.
     */
    @Override
    public void close() throws IOException {
        zip.close();
    }


    /**
     * @return the content of the zip.
     * throws ClassCastException if the output stream is not a ByteArrayOutputStream.
     */
    public byte[] toByteArray() {
        // Before close the bytes lack the central directory, so they do not form a complete
        // archive.
        return ((ByteArrayOutputStream) out).toByteArray();
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * ZipOutputStream applies the level to entries started after this call.
     */
    public void setLevel(int level) {
        zip.setLevel(level);
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        com.dorsavia.io.Files.pipe(in, out, 64 * 1024, false, false);
    }

    /**
     * Shared with children, so the total covers all entries written through any of them.
     */
    public long getBytesWritten() {
        return this.zipOut.getCount();
    }
}
