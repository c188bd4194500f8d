/*
 * Defines the sink that DiffLayout drives with file names, hunk headers and single lines, plus
 * static helpers that build unified-diff hunk headers and pick the path to show. Line arguments
 * are zero-based indexes into the given RawText.
 */
package com.dorsavia.psrv.util.vcs.diff;

import java.io.Closeable;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.RawText;

public interface DiffOutput extends Closeable {

    public static String getHunkHeaderCode(int aStartLine, int aEndLine, int bStartLine, int bEndLine) {
        StringBuilder sb = new StringBuilder();
        sb.append("@@");
        writeRange(sb, '-', aStartLine + 1, aEndLine - aStartLine);
        writeRange(sb, '+', bStartLine + 1, bEndLine - bStartLine);
        sb.append(' ');
        sb.append('@');
        sb.append('@');
        return sb.toString();
    }

    static void writeRange(final StringBuilder sb, final char prefix, final int begin, final int cnt) {
        sb.append(' ');
        sb.append(prefix);
        // An empty range prints the line before it with count 0, as in "-4,0"; a single line omits
        // the count.
        switch (cnt) {
            case 0:
                sb.append(begin - 1);
                sb.append(',');
                sb.append('0');
                break;
            case 1:
                sb.append(begin);
                break;
            default:
                sb.append(begin);
                sb.append(',');
                sb.append(cnt);
                break;
        }
    }

    /**
     * Deleted files have /dev/null as the new path, so their old path is shown instead.
     */
    static String pathFromEntry(DiffEntry entry) {
        if ("/dev/null".equals(entry.getNewPath()))
            return entry.getOldPath();
        else
            return entry.getNewPath();
    }

    default void writeFilename(final DiffEntry entry) {
        writeFilename(pathFromEntry(entry));
    }

    void writeFilename(final String pathFromEntry);

    void writeHunkHeader(final int aStartLine, final int aEndLine, final int bStartLine, final int bEndLine);

    void writeBinary();

    void writeContextLine(final RawText text, final int cur, final int bCur);

    void writeRemovedLine(final RawText text, final int cur);

    void writeAddedLine(final RawText text, final int cur);

    void writeNoNewLine();
}
