/*
 * Destination-neutral way to add text or a file under a relative path.
 */
package com.dorsavia.fmk2.util.file;

import java.io.IOException;
import java.nio.file.Path;

public interface FileAdder {
    void addText(String path, String text) throws IOException;

    void addFile(String path, Path filePath) throws IOException;
}
