/*
 * Turns JGit diff entries into unified-diff pieces and pushes them to a DiffOutput sink. The entry
 * overload loads both blob sides through one shared object reader, chooses binary, hidden or
 * textual output, and runs the configured diff algorithm. The edit-list overload then groups
 * nearby edits into hunks and walks them line by line. close releases both the sink and the
 * reader.
 */
package com.dorsavia.psrv.util.vcs.diff;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.diff.ContentSource;
import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.patch.FileHeader;

public class DiffLayout implements Closeable  {
    private static final byte[] EMPTY = new byte[] {};

    /**
     * Marks content too large to load; format compares it by reference, so it stays distinct from
     * EMPTY even though both are empty arrays.
     */
    private static final byte[] BINARY = new byte[] {};

    /**
     * 50 << 20 is 52,428,800 bytes; larger blobs are reported as binary rather than diffed.
     */
    private static final int BINARY_FILE_THRESHOLD = 50 << 20;

    private DiffAlgorithm diffAlgorithm;

    private RawTextComparator comparator = RawTextComparator.DEFAULT;

    private ContentSource.Pair source;

    /**
     * Unchanged lines shown around each edit; edits at most 2 * context lines apart share one
     * hunk.
     */
    private int context = 3;

    private DiffOutput out;

    private final ObjectReader reader;

    public DiffLayout(Repository repository, DiffOutput out) {
        this.out = out;
        reader = repository.newObjectReader();
        final ContentSource cs = ContentSource.create(reader);
        source = new ContentSource.Pair(cs, cs);
        diffAlgorithm = DiffAlgorithm.getAlgorithm(repository.getConfig().getEnum("diff", null,
                "algorithm", DiffAlgorithm.SupportedAlgorithm.HISTOGRAM));
    }

    public void setContext(int context) {
        this.context = context;
    }

    public void format(DiffEntry ent) throws IOException {
        FileHeader.PatchType type;
        byte[] aRaw, bRaw;
        RawText a = null;
        RawText b = null;
        EditList editList;

        // With an id absent on either side, nothing is diffed and no filename is written; a and b
        // stay null, which is harmless because the empty edit list never reads them.
        if (ent.getOldId() == null || ent.getNewId() == null) {
            editList = new EditList();
            type = FileHeader.PatchType.UNIFIED;
        } else {
            if (ent.getOldMode() == FileMode.GITLINK
                    || ent.getNewMode() == FileMode.GITLINK) {
                aRaw = writeGitLinkText(ent.getOldId());
                bRaw = writeGitLinkText(ent.getNewId());
            } else {
                aRaw = open(DiffEntry.Side.OLD, ent);
                bRaw = open(DiffEntry.Side.NEW, ent);
            }

            // The oversize sentinel or a binary-content check on either side yields a single
            // binary notice.
            if (aRaw == BINARY || bRaw == BINARY
                    || RawText.isBinary(aRaw) || RawText.isBinary(bRaw)) {
                out.writeFilename(ent);
                out.writeBinary();
                editList = new EditList();
                type = FileHeader.PatchType.BINARY;
            } else {
                a = new RawText(aRaw);
                b = new RawText(bRaw);
                editList = diff(a, b);
                type = FileHeader.PatchType.UNIFIED;

                // Renames and copies are named only if their content also changed.
                switch (ent.getChangeType()) {
                    case RENAME:
                    case COPY:
                        if (!editList.isEmpty()) {
                            out.writeFilename(ent);
                        }
                        break;
                    default:
                        out.writeFilename(ent);
                }
            }
        }

        if (type == FileHeader.PatchType.UNIFIED) {
            // For an added or deleted file, where one side is /dev/null, the hunk header is left
            // out.
            boolean full = "/dev/null".equals(ent.getOldPath()) || "/dev/null".equals(ent.getNewPath());
            // Entries touching keys.xml on either side get one removed-line marker instead of
            // their lines.
            if (!ent.getNewPath().equals("keys.xml") && !ent.getOldPath().equals("keys.xml")) {
                format(editList, a, b, !full);
            } else {
                out.writeRemovedLine(new RawText("*** CONTENT HIDDEN ***".getBytes()), 0);
            }
        }
    }

    public void format(final EditList edits, final RawText a, final RawText b, boolean writeHunk)
            throws IOException {
        for (int curIdx = 0; curIdx < edits.size();) {
            Edit curEdit = edits.get(curIdx);
            final int endIdx = findCombinedEnd(edits, curIdx);
            final Edit endEdit = edits.get(endIdx);

            int aCur = (int) Math.max(0L, (long) curEdit.getBeginA() - (long) context);
            int bCur = (int) Math.max(0L, (long) curEdit.getBeginB() - (long) context);
            final int aEnd = (int) Math.min(a.size(), (long) endEdit.getEndA() + (long) context);
            final int bEnd = (int) Math.min(b.size(), (long) endEdit.getEndB() + (long) context);

            if (writeHunk) {
                out.writeHunkHeader(aCur, aEnd, bCur, bEnd);
            }

            // Each pass emits at most one line: leading context, then removed A lines, then added
            // B lines.
            while (aCur < aEnd || bCur < bEnd) {
                // After the list's final edit is consumed, curIdx keeps rising past edits.size(),
                // so endIdx + 1 < curIdx turns true and trailing context is written; context lines
                // take their text from side A.
                if (aCur < curEdit.getBeginA() || endIdx + 1 < curIdx) {
                    out.writeContextLine(a, aCur, bCur);
                    if (isEndOfLineMissing(a, aCur)) {
                        out.writeNoNewLine();
                    }
                    aCur++;
                    bCur++;
                } else if (aCur < curEdit.getEndA()) {
                    out.writeRemovedLine(a, aCur);
                    if (isEndOfLineMissing(a, aCur)) {
                        out.writeNoNewLine();
                    }
                    aCur++;
                } else if (bCur < curEdit.getEndB()) {
                    out.writeAddedLine(b, bCur);
                    if (isEndOfLineMissing(b, bCur)) {
                        out.writeNoNewLine();
                    }
                    bCur++;
                }

                // Once both cursors pass the current edit, the next one becomes current, possibly
                // the first edit of the following hunk, where the outer loop then resumes.
                if (end(curEdit, aCur, bCur) && ++curIdx < edits.size()) {
                    curEdit = edits.get(curIdx);
                }
            }
        }
    }

    private static byte[] writeGitLinkText(final AbbreviatedObjectId id) {
        if (id.toObjectId().equals(ObjectId.zeroId()))
            return EMPTY;
        else
            return Constants.encodeASCII("Subproject commit " + id.name() + "\n");
    }

    /**
     * Missing or non-blob sides read as EMPTY; a load over the size threshold or memory limits
     * returns the BINARY sentinel.
     */
    private byte[] open(final DiffEntry.Side side, DiffEntry entry) throws IOException {
        if (entry.getMode(side) == FileMode.MISSING)
            return EMPTY;

        if (entry.getMode(side).getObjectType() != Constants.OBJ_BLOB)
            return EMPTY;

        try {
            ObjectLoader ldr = source.open(side, entry);
            return ldr.getBytes(BINARY_FILE_THRESHOLD);
        } catch (LargeObjectException.ExceedsLimit | LargeObjectException.ExceedsByteArrayLimit | LargeObjectException.OutOfMemory overLimit) {
            return BINARY;
        }
    }

    private static boolean isEndOfLineMissing(final RawText text, final int line) {
        return ((line + 1) == text.size() && text.isMissingNewlineAtEnd());
    }

    private EditList diff(RawText a, RawText b) {
        return diffAlgorithm.diff(comparator, a, b);
    }

    /**
     * Returns the last index, starting from i, of edits whose gap from the previous edit is within
     * 2 * context on side A or B; with context 3, a gap of 6 lines merges and a gap of 7 does not.
     */
    private int findCombinedEnd(final List<Edit> edits, final int i) {
        int end = i + 1;
        while (end < edits.size()
                && (combineA(edits, end) || combineB(edits, end)))
            end++;
        return end - 1;
    }

    private boolean combineA(final List<Edit> e, final int i) {
        return e.get(i).getBeginA() - e.get(i - 1).getEndA() <= 2 * context;
    }

    private boolean combineB(final List<Edit> e, final int i) {
        return e.get(i).getBeginB() - e.get(i - 1).getEndB() <= 2 * context;
    }

    private static boolean end(final Edit edit, final int a, final int b) {
        return edit.getEndA() <= a && edit.getEndB() <= b;
    }

    @Override
    public void close() throws IOException {
        out.close();
        reader.close();
    }
}
