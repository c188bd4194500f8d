/*
 * Keeps each process's run records as JSON files named run-<id>.json under rootDir/<processId>,
 * next to a lastRun file holding the highest run id issued or seen. nextRunId issues ids by
 * incrementing lastRun, while persisting a run or merging counters through synchronizeLastRunIds
 * only ever raises it. Run-file writes and nextRunId take a per-process write lock, and
 * readRunInfo and getLatestRun take its read side. getLastRunIds and synchronizeLastRunIds lock
 * the instance instead. Each persisted run fires an INSERT or UPDATE list event on events.
 */
package com.dorsavia.psrv.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.agent.EProcessStatus;
import com.dorsavia.agent.cmd.dto.RunInfo;
import com.dorsavia.agent.common.PurgeUtil;
import com.dorsavia.fmk2.util.ThrowingRunnable;
import com.dorsavia.fmk2.util.evt.FireListEventsImpl;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.fmk2.util.evt.ListEventImpl;
import com.dorsavia.launchutils.Utils;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessStatus;
import com.dorsavia.psrv.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RunInfoPersistence {
    private static final Log log = Logging.get(RunInfoPersistence.class);
    private final ObjectMapper mapper = new ObjectMapper();
    final FireListEventsImpl events = new FireListEventsImpl(this, this::getSnapshot);
    private final Path rootDir;
    /**
     * Holds one lock per process id, created on first use and never removed. The synchronized map
     * makes computeIfAbsent hand concurrent callers the same lock.
     */
    private final Map<String, ReadWriteLock> lockPerProcess = Collections.synchronizedMap(new HashMap<>());

    public RunInfoPersistence(Path rootDir) {
        this.rootDir = rootDir;
        FileUtil.mkdirs(rootDir.toFile());
    }

    private Collection<?> getSnapshot(Class<?> cls) {
        return null;
    }

    /**
     * Holding the process write lock means two callers on this instance never receive the same id.
     * genNextRunId stores the new id before returning it.
     */
    public int nextRunId(String processId) throws IOException {
        Path processDir = getProcessDir(processId);
        Lock lock = lockPerProcess.computeIfAbsent(processId, __ -> new ReentrantReadWriteLock()).writeLock();
        lock.lock();
        try {
            Files.createDirectories(processDir);
            return genNextRunId(processDir.toFile());
        } finally {
            lock.unlock();
        }
    }

    public void persistRunInfo(RunInfo info) {
        writeLock(info.processId, () -> persistRunInfo0(info));
    }

    /**
     * The caller must already hold the process write lock. lastRun is raised first, so a run with
     * id 8 saved while lastRun says 5 moves the counter to 8, and nextRunId then returns 9. I/O
     * failures are logged and not thrown.
     */
    private void persistRunInfo0(RunInfo info) {
        try {
            ensureNextId(getProcessDir(info.processId).toFile(), info.id);
        } catch (IOException e) {
            log.warn("Error while writing lastRun", e);
        }

        try {
            File file = getProcessDir(info.processId).resolve("run-" + info.id + ".json").toFile();

            // is it create or update?
            boolean existed = file.exists();

            // The existence check above has to run before this write, because the write creates
            // the file. A first write fires INSERT and any later one fires UPDATE.
            mapper.writeValue(file, info);

            events.fire(RunInfo.class, new ListEventImpl<RunInfo>(this, RunInfo.class,
                    existed ? ListEvent.Type.UPDATE : ListEvent.Type.INSERT, info));

        } catch (IOException e) {
            log.error(e, "Error while persisting %s", info.processId);
        }
    }

    public RunInfo readRunInfo(String processId, int runId) {
        return readLock(processId, () -> {
            Path f = getProcessDir(processId).resolve("run-" + runId + ".json");
            try {
                return mapper.readValue(f.toFile(), RunInfo.class);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Ids that normalize to a path outside rootDir, such as ../other, are rejected with
     * IllegalArgumentException. The check uses the normalized absolute path, but the path returned
     * is rootDir.resolve(processId) as given.
     */
    private Path getProcessDir(String processId) {
        Path base = rootDir.toAbsolutePath().normalize();
        Path dir = base.resolve(processId).normalize();
        if (!dir.startsWith(base))
            throw new IllegalArgumentException("Invalid process id: " + processId);
        return rootDir.resolve(processId);
    }

    /**
     * Walks down from the stored lastRun value to the first id whose run file exists. With lastRun
     * 5 and only run-3.json present, it checks 5 and 4, then returns 3. A counter of 0 or below
     * gives empty. No lock is taken.
     */
    public OptionalInt getLatestRunId(String processId) {
        Path processDir = getProcessDir(processId);
        for (int id = readLastRun(processDir.toFile()); id > 0; id--) {
            Path path = processDir.resolve("run-" + id + ".json");
            if (Files.isRegularFile(path))
                return OptionalInt.of(id);
        }
        return OptionalInt.empty();
    }

    /**
     * Collects lastRun files up to two levels below rootDir, keyed by the name of each file's
     * directory. Empty or unreadable files are logged and left out, and a failure to walk rootDir
     * gives an empty map.
     */
    public synchronized Map<String, Integer> getLastRunIds() {
        try (Stream<Path> files =
                     Files.find(rootDir, 2, (p, a) -> "lastRun".equals(p.getFileName().toString()) && !a.isDirectory())) {
            Map<String, Integer> result = new HashMap<>();
            files.forEach(path -> {
                try {
                    List<String> lines = Files.readAllLines(path);
                    if (lines.isEmpty()) {
                        log.debug("lastRun from " + path + " is empty");
                    } else
                        result.put(path.getParent().getFileName().toString(), Integer.parseInt(lines.get(0)));
                } catch (IOException e) {
                    log.debug("Unable to read lastRun from " + path);
                }
            });
            return result;
        } catch (IOException e) {
            log.debug("Unable to read directory: " + rootDir);
            return Collections.emptyMap();
        }
    }

    /**
     * ensureNextId only raises a counter, so an incoming 4 against a stored 9 leaves 9. A failed
     * write is logged and the loop continues, but an id that escapes rootDir throws out of the
     * loop.
     */
    public synchronized void synchronizeLastRunIds(Map<String, Integer> lastRunIds) {
        log.info("Receive lastRunIds=" + lastRunIds);
        lastRunIds.forEach((processId, lastRun) -> {
            try {
                ensureNextId(getProcessDir(processId).toFile(), lastRun);
            } catch (IOException e) {
                log.debug("Unable to write lastRun {} for processId  {}", lastRun, processId);
            }
        });
    }

    /**
     * The id is chosen outside the lock and read under it, so a file removed in between, or any
     * read error, gives empty.
     */
    public Optional<RunInfo> getLatestRun(String processId) {
        OptionalInt latestRunId = getLatestRunId(processId);
        if (latestRunId.isPresent()) {
            return readLock(processId, () -> {
                try {
                    return Optional.of(open(getProcessDir(processId), latestRunId.getAsInt()));
                } catch (Exception e) {
                    return Optional.empty();
                }
            });
        }
        return Optional.empty();
    }

    public Optional<RunInfo> getLatestActiveRun(String processId) {
        return getLatestRun(processId).filter(r -> r.running);
    }

    private RunInfo open(Path processDir, int runId) throws Exception {
        Path runFile = processDir.resolve("run-" + runId + ".json");
        if (Files.exists(runFile)) {
            return mapper.readValue(runFile.toFile(), RunInfo.class);
        }
        throw new RuntimeException("Run info " + runFile + " not found");
    }

    /**
     * Unreadable run files are logged and skipped through flatMap. Results come newest first, so
     * ids 1, 3, 2 return as 3, 2, 1. A missing directory gives an empty list.
     */
    public List<RunInfo> getRuns(String processId) {
        Path processDir = getProcessDir(processId);
        if (!Files.isDirectory(processDir))
            return Collections.emptyList();

        try (Stream<Path> list = Files.list(processDir)) {
            return list.filter(this::runFilter)
                    .flatMap(this::readRunInfo)
                    .sorted(Comparator.comparing((RunInfo r) -> r.id).reversed())
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new RuntimeException("error while reading processDir", e);
        }
    }

    private Stream<RunInfo> readRunInfo(Path path) {
        try {
            RunInfo runInfo = mapper.readValue(path.toFile(), RunInfo.class);
            return Stream.of(runInfo);
        } catch (IOException e) {
            log.error(e, e);
            return Stream.empty();
        }
    }

    public RunInfo getRun(String processId, int runId) throws Exception {
        Path processDir = getProcessDir(processId);
        return open(processDir, runId);
    }

    private boolean runFilter(Path path) {
        String fileName = path.getFileName().toString();
        return fileName.startsWith("run-") && fileName.endsWith(".json");
    }

    /**
     * Statuses without a run (lastRun 0 or below) and unknown statuses are skipped. Under the
     * write lock the run file is reloaded, its pid is kept when the status carries 0, and its
     * status is set. It is then rewritten through persistRunInfo0, which fires UPDATE. A missing
     * run file is rethrown as RuntimeException.
     */
    public void updateWithProcessStatus(ProcessStatus ps) {
        if (ps.lastRun <= 0 || ps.status == EProcessStatus.unknown)
            return;

        this.writeLock(ps.processId, () -> {
            Path processDir = getProcessDir(ps.processId);

            try {
                RunInfo run = open(processDir, ps.lastRun);
                if (ps.pid != 0)
                    run.pid = ps.pid;
                run.status = ps.status;
                this.persistRunInfo0(run);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    public void persistRunFromJson(String runSerialized) throws Exception {
        RunInfo runInfo = mapper.readValue(runSerialized, RunInfo.class);
        persistRunInfo(runInfo);
    }

    /**
     * Each subdirectory of rootDir gets the day count passed to PurgeUtil.purgeDir, then
     * PurgeUtil.deleteIfEmpty.
     */
    public void purge(int days) {
        for (File ps : PurgeUtil.listDir(rootDir.toFile(), File::isDirectory)) {
            PurgeUtil.purgeDir(ps, days, log);
            PurgeUtil.deleteIfEmpty(ps, log);
        }
    }

    /**
     * Defaults to 1 when the counter file is missing or does not parse.
     */
    private static int readLastRun(File processDir) {
        File lastRun = new File(processDir, "lastRun");
        if (lastRun.exists())
            try {
                return Integer.parseInt(Utils.readAsString(lastRun).trim());
            } catch (NumberFormatException | IOException e) {
                return 1;
            }
        return 1;
    }

    /**
     * Writes id only when it exceeds the stored value. An unreadable counter counts as 0, so it
     * gets overwritten.
     */
    private static void ensureNextId(File processDir, int id) throws IOException {
        int existing = 0;
        Files.createDirectories(processDir.toPath());
        File lastRun = new File(processDir, "lastRun");
        if (lastRun.exists())
            try {
                existing = Integer.parseInt(Utils.readAsString(lastRun).trim());
            } catch (NumberFormatException | IOException e) {
                //ignore
            }

        if (existing < id)
            Utils.storeString(lastRun, Integer.toString(id));
    }

    /**
     * Reads the counter, adds one and writes the result back: a stored 7 gives 8, and a missing or
     * unparsable file gives 1.
     */
    private static int genNextRunId(File processDir) throws IOException {
        int id = 1;
        File lastRun = new File(processDir, "lastRun");
        if (lastRun.exists())
            try {
                id = 1 + Integer.parseInt(Utils.readAsString(lastRun).trim());
            } catch (NumberFormatException | IOException e) {
                //ignore
            }

        Utils.storeString(lastRun, Integer.toString(id));
        return id;
    }

    private <T> T readLock(String processId, Supplier<T> getter) {
        Lock lock = lockPerProcess.computeIfAbsent(processId, __ -> new ReentrantReadWriteLock()).readLock();
        try {
            lock.lock();
            return getter.get();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Like readLock but on the exclusive write side, which is reentrant, so a nested call from the
     * same thread does not block.
     */
    private void writeLock(String processId, ThrowingRunnable setter) {
        Lock lock = lockPerProcess.computeIfAbsent(processId, __ -> new ReentrantReadWriteLock()).writeLock();
        try {
            lock.lock();
            setter.run();
        } finally {
            lock.unlock();
        }
    }

}
