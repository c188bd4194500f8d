/*
 * Holds the output root and the distribution for one documentation run, plus the path of the file
 * currently being written, so that links inside that file can be made relative to the
 * documentation root.
 */
package com.dorsavia.psrv.util.docgen;

import com.dorsavia.psrv.repo.Distribution;

import java.util.Arrays;

public class DocGenContext {
    private final String outputDocDir;

    private final Distribution dist;

    private String currentFilePath = "";

    public DocGenContext(String outputDocDir, Distribution dist) {
        this.outputDocDir = outputDocDir;
        this.dist = dist;
    }

    public String getOutputDocDir() {
        return outputDocDir;
    }

    public Distribution getDist() {
        return dist;
    }

    public void setCurrentFilePath(String currentDir) {
        this.currentFilePath = currentDir;
    }

    public String getRelativePathToDocDir() {
        // The segment count minus one gives the number of folders above the file. For example,
        // "packages/x/index.md" has 3 segments and yields "../..", while an empty or top-level
        // path has 1 segment and yields "".
        String[] array = new String[currentFilePath.split("/|\\\\").length - 1];
        Arrays.fill(array, "..");
        return String.join("/", array);
    }

}
