/*
 * Holds the current hints of one group, keyed by id, and rebuilds them by running each registered
 * HintManager, which calls back into addHint, addOrRemove or removeHint. It also tracks the ids a
 * user has ignored or seen, loading and saving each set as a file with one id per line under the
 * given directory. computeHints clears the map, runs the managers, prunes stored ids that no
 * longer match a hint, and fires a snapshot event. ignoreHint and setSeen accept only ids present
 * right now; they rewrite the matching file and fire an update carrying the hint.
 */
package com.dorsavia.psrv.hint.tool;

import com.dorsavia.fmk2.util.evt.FireListEvents;
import com.dorsavia.fmk2.util.evt.FireListEventsImpl;
import com.dorsavia.fmk2.util.evt.FireListEventsTrait;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.util.FileUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

public class HintListManager implements FireListEventsTrait {
    private final Log log;
    /**
     * Adding a second hint with an existing id replaces the first.
     */
    private final Map<String, Hint> hints = new HashMap<>();
    private final List<HintManager> managers = new ArrayList<>();
    private final HashSet<String> ignoredHints = new HashSet<>();
    private final HashSet<String> seenHints = new HashSet<>();
    /**
     * Supplies snapshot contents: for Hint.class every hint, ignored ones included; any other type
     * throws with that type's name.
     */
    private final FireListEventsImpl events = new FireListEventsImpl(this, type -> {
        if (type == Hint.class) return getHints(true);
        else throw new RuntimeException(type.getName());
    });
    private final String id;
    private final Path ignoredFile;
    private final Path seenFile;

    /**
     * Creates the directory, then loads both sets; a file that does not exist leaves its set
     * empty.
     */
    public HintListManager(String id, Path path) {
        this.log = Logging.get(HintListManager.class, id);
        path.toFile().mkdirs();
        this.id = id;
        this.ignoredFile = path.resolve("ignored-hints");
        this.seenFile = path.resolve("seen-hints");
        readHintIds(ignoredFile, ignoredHints);
        readHintIds(seenFile, seenHints);

    }

    private void readHintIds(Path file, HashSet<String> dest) {
        try {
            if (file.toFile().exists()) {
                // Each line is trimmed before it is added; on a read error the error is logged and
                // the set stays as it was.
                Files.readAllLines(file).forEach(line -> dest.add(line.trim()));
            }
        } catch (IOException e) {
            log.error(e);
        }
    }

    public String getId() {
        return id;
    }

    public void addManager(HintManager mgr) {
        Objects.requireNonNull(mgr);
        if (log.isDebugEnabled()) log.debug("Add manager %s", mgr);
        managers.add(mgr);
    }

    /**
     * Managers run in the order they were added; an exception from one is logged and the rest
     * still run.
     */
    public synchronized void computeHints() {
        if (log.isDebugEnabled()) log.debug("Computing hints (%d managers)", managers.size());
        hints.clear();
        managers.forEach(mgr -> {
            try {
                if (log.isDebugEnabled()) log.debug("Computing hints in " + mgr);
                mgr.compute(this);
            } catch (Exception e) {
                log.error(e, "Error while computing hints");
            }
        });

        // Pruning has to follow the manager loop because it checks the freshly rebuilt map; a file
        // is rewritten only when its set actually lost an id.
        if (containsUnknownHints(ignoredHints)) {
            persistSet(ignoredHints, ignoredFile);
        }

        if (containsUnknownHints(seenHints)) {
            persistSet(seenHints, seenFile);
        }

        events.fireSnapshot(Hint.class);
    }

    private boolean containsUnknownHints(HashSet<String> set) {
        boolean res = false;
        // Loops over a copy, because removing from the set it is iterating would throw
        // ConcurrentModificationException. Ids with the two prefixes are always kept:
        // "agent-wrong-ip-h1" survives even with no such hint, while an absent "foo" is removed.
        for (String id : new HashSet<>(set)) {
            if (!id.startsWith("agent-wrong-ip-") && !id.startsWith("old-jdk-agent-") && !hints.containsKey(id)) {
                res |= set.remove(id);
            }
        }
        return res;
    }

    /**
     * The predicate is evaluated once; false goes through removeHint, which also drops the id's
     * ignored and seen marks in memory.
     */
    public void addOrRemove(Hint hint, BooleanSupplier pred) {
        if (pred.getAsBoolean()) {
            addHint(hint);
        } else {
            removeHint(hint);
        }
    }

    public void addHint(Hint hint) {
        if (log.isDebugEnabled()) log.debug("Add in %s: %s", id, hint);
        hint.setParent(this);
        hint.setGroupId(id);
        hints.put(hint.getId(), hint);
    }

    /**
     * Both branches return a new list, so later changes to the map do not reach the caller.
     */
    public synchronized Collection<Hint> getHints(boolean includeIgnored) {
        Collection<Hint> values = hints.values();
        if (includeIgnored) {
            return new ArrayList<>(values);
        } else {
            return values.stream().filter(h -> !ignoredHints.contains(h.getId())).collect(Collectors.toList());
        }
    }

    /**
     * Throws IllegalArgumentException when the id is not among the current hints, before anything
     * is stored or fired.
     */
    public void ignoreHint(String id) {
        Hint hint = addToPersistentSet(id, ignoredHints, ignoredFile);
        fireUpdate(Hint.class, hint);
    }

    public void setSeen(String id) {
        log.info("Setting hint as seen: %s/%s", this.id, id);
        Hint hint = addToPersistentSet(id, seenHints, seenFile);
        fireUpdate(Hint.class, hint);
    }

    /**
     * Adding an id that is already present changes nothing in the set, but the file is still
     * rewritten.
     */
    private synchronized Hint addToPersistentSet(String id, HashSet<String> set, Path path) {
        Hint hint = hints.get(id);
        if (hint == null) throw new IllegalArgumentException("Unknown hint: " + id);
        set.add(id);
        persistSet(set, path);
        return hint;
    }

    private void persistSet(HashSet<String> set, Path path) {
        log.info("Persisting %s with contents %s", path, set);
        try {
            java.nio.file.Files.createDirectories(path.getParent());
            // Writes each id as a line in HashSet order, replacing the old file; on failure the
            // error is logged and the in-memory set is kept.
            java.nio.file.Files.write(path, set);
        } catch (IOException e) {
            log.error(e);
        }
    }

    /**
     * computeHints already fires a snapshot, so listeners receive two snapshots from one reset.
     */
    public void reset() {
        log.info("Resetting %s and %s", ignoredFile, seenFile);
        ignoredHints.clear();
        seenHints.clear();
        if (ignoredFile.toFile().exists()) {
            FileUtil.delete(ignoredFile.toFile());
        }
        if (seenFile.toFile().exists()) {
            FileUtil.delete(seenFile.toFile());
        }
        computeHints();
        events.fireSnapshot(Hint.class);
    }

    public boolean isIgnored(String id) {
        return ignoredHints.contains(id);
    }

    public boolean isSeen(String id) {
        return seenHints.contains(id);
    }


    /**
     * Drops the marks only in memory; the files keep the id until one of the sets is next
     * persisted.
     */
    public void removeHint(String id) {
        hints.remove(id);
        ignoredHints.remove(id);
        seenHints.remove(id);
    }

    public void removeHint(Hint hint) {
        removeHint(hint.getId());
    }

    @Override
    public FireListEvents events() {
        return events;
    }

    /**
     * Empties only the hint map; ignored and seen ids stay in memory and on disk.
     */
    public void clear() {
        this.hints.clear();
    }
}
