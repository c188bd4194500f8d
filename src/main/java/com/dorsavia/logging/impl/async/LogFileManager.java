/*
 * Names, opens and rolls the files of a file log, and prunes or gzips old ones. getFile picks the
 * next unused numbered name and installs a stream for it into the shared RollingOutputStream
 * through newOutput. It also trims the list of kept files. rollFile flushes, may gzip the finished
 * file on a background thread, then clears the current file so getFile picks the next name. In
 * rolling-archive mode the live file keeps one fixed name, and each roll first moves it to the new
 * numbered name.
 */
package com.dorsavia.logging.impl.async;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.zip.GZIPOutputStream;

public class LogFileManager {

    private final File baseDir;
    private final boolean rollingArchive;
    private final String fileName;
    private final String suffix;
    private final boolean appendDate;
    private final int maxFiles;

    private final long rollSize;
    private final boolean compress;
    private final String startDate;
    private int instanceNumber = 0;
    private final RollingOutputStream output;
    private final Path baseFile;
    private File file;
    private final LinkedList<File> files = new LinkedList<>();

    public LogFileManager(File baseDir, String fileName, String suffix,
                          boolean appendDate, long rollSize, int maxFiles,
                          boolean rollingArchive, boolean compress) {
        this.baseDir = baseDir;
        this.rollingArchive = rollingArchive;

        // With rolling archive and a dotted name such as "app.log", the name splits into "app" and
        // ".log". The live file is baseDir/app.log and no date is added, so the suffix argument is
        // ignored.
        int extPos = fileName != null ? fileName.lastIndexOf('.') : -1;

        if (rollingArchive && extPos >= 0) {
            this.fileName = fileName.substring(0, extPos);
            this.suffix = fileName.substring(extPos);
            baseFile = baseDir.toPath().resolve(fileName);
            this.appendDate = false;
            startDate = null;

        } else {
            this.fileName = fileName;
            this.suffix = suffix;
            baseFile = rollingArchive ? baseDir.toPath().resolve(fileName + suffix) : null;
            this.appendDate = appendDate;
            // The stamp is taken once here, so every file this manager numbers shares the same
            // date part.
            startDate = new SimpleDateFormat(
                "yyyyMMdd-HHmm-ss")
                .format(new Date()
            );
        }
        this.maxFiles = maxFiles;
        this.rollSize = rollSize;
        this.compress = compress;
        // The byte-array stream only holds the place until getFile installs a real file stream;
        // the buffer is 512 KiB.
        output = new RollingOutputStream(new ByteArrayOutputStream(),
            512 * 1024);
    }

    public File getFile() {
        // A null name means no file output, so null is returned and no stream is installed.
        if (fileName == null) {
            return null;
        }
        if (file != null) {
            return file;
        }
        String date = appendDate ? ("-" + startDate) : "";
        File tmp;
        // Numbering continues from the last used value and skips taken names: for "app" with
        // suffix ".log" it tries "app.000.log", then "app.001.log" if that exists; %03d widens
        // past 999.
        do {
            String name = String.format("%s%s.%03d%s", fileName, date,
                instanceNumber, suffix);
            tmp = new File(baseDir, name);
            instanceNumber++;
        } while (tmp.exists());
        createEnclosingDir(tmp);
        file = tmp;
        try {
            // setOutput closes the previous stream and calls newOutput, which reads the file
            // field, so the field must be set first.
            output.setOutput(this::newOutput);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // A maxFiles of zero or less turns pruning off. Only names picked by this instance are
        // tracked, so files from earlier runs are never removed here.
        if (maxFiles > 0) {
            files.add(file);
            while (files.size() > maxFiles) {
                File f = files.removeFirst();
                // When compression is on and the plain file is gone, its ".gz" sibling is the one
                // deleted.
                if (!f.exists() && compress) {
                    f = toGzipFile(f, ".gz");
                }
                if (f.exists()) {
                    System.err
                        .println("Removing log file: " + f.getAbsolutePath());
                    if (!f.delete()) {
                        System.err.println(
                            "Failed to remove log file: " + f.getAbsolutePath()
                        );
                    }
                }
            }
        }
        return file;
    }

    private static void compressInNewThread(File file) {
        // Runs at minimum priority; errors are only printed, so the caller never learns of a
        // failed compression.
        Thread thread = new Thread(() -> {
            try {
                System.err.println("Compressing (gzip) " + file);
                compressFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, "gzip-" + file.getName());
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private static File toGzipFile(File f, String ext) {
        return new File(f.getParentFile(), f.getName() + ext);
    }

    protected OutputStream newOutput() throws IOException {
        // Archive mode moves an existing live file to the freshly picked numbered name, then
        // reopens the live name, which is created or truncated.
        if (baseFile != null) {
            if (Files.exists(baseFile)) {
                System.err
                    .println("Archiving " + baseFile.toFile().getName() + "(" +
                        baseFile.toFile().length() + ") to: " + file.getName());
                Files.move(baseFile, file.toPath());
                if (compress) {
                    compressInNewThread(file);
                }
            }
            return Files.newOutputStream(baseFile);
        } else {
            System.err.println("Creating log file: " + file.getAbsolutePath());
            return Files.newOutputStream(file.toPath());
        }
    }

    private static void createEnclosingDir(File file) {
        if (file.getParentFile() != null) {
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
        }
    }

    public RollingOutputStream getOutputStream() {
        return output;
    }

    public long getRollSize() {
        return rollSize;
    }

    public void rollFile() {
        try {
            // Flushing before the swap pushes buffered bytes into the file being closed; flush
            // errors are ignored.
            output.flush();
        } catch (IOException ignored) {
        }
        // In archive mode compression happens in newOutput after the move, not here.
        if (compress && !rollingArchive) {
            compressInNewThread(this.file);
        }
        this.file = null;
        getFile();
    }

    private static void compressFile(File inputFile) throws IOException {
        // Data goes to ".gz.part" first and is renamed at the end, so a ".gz" file appears only
        // once complete.
        File tmpFile = toGzipFile(inputFile, ".gz.part");
        File gzipFile = toGzipFile(inputFile, ".gz");
        //noinspection ResultOfMethodCallIgnored
        tmpFile.delete();
        //noinspection ResultOfMethodCallIgnored
        gzipFile.delete();
        try (InputStream fis = Files.newInputStream(inputFile.toPath());
             OutputStream fos = Files.newOutputStream(tmpFile.toPath());
             GZIPOutputStream out = new GZIPOutputStream(fos);) {

            byte[] buffer = new byte[32768];
            int length;
            while ((length = fis.read(buffer)) >= 0) {
                out.write(buffer, 0, length);
            }
        }
        // The streams are closed by now, so the gzip trailer is written before the rename; the
        // input is deleted only after it succeeds.
        Files.move(tmpFile.toPath(), gzipFile.toPath());
        //noinspection ResultOfMethodCallIgnored
        inputFile.delete();
    }
}
