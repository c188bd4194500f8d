/*
 * Command-line tool that renames each process directory under env/processes to an upper-case id
 * and rewrites references to it. The constructor requires env/processes and env/instances to be
 * directories. migrate lists both once and orders the process ids with sortIds. For each id it
 * picks a new id with migrateId, rewrites the id attribute in process.xml and the containerId
 * attribute in every instance.xml, moves the directory, and records the new id in usedIds. Ids
 * whose upper-case forms collide get numeric suffixes, e.g. ab and AB become AB and AB-1.
 */
package com.dorsavia.psrv.migration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MigrateProcessId {

    /**
     * Starts empty and is never cleared, so a second migrate on the same object treats all earlier
     * ids as taken.
     */
    Set<String> usedIds = new HashSet<>();

    final Path processesDir;
    final Path instancesDir;

    public MigrateProcessId(Path env) {
        processesDir = env.resolve("processes");
        instancesDir = env.resolve("instances");
        if (!Files.isDirectory(processesDir) || !Files.isDirectory(instancesDir)) {
            throw new IllegalStateException("Invalid PSRV environment: " + env);
        }
    }

    public void migrate() throws IOException {
        List<String> processes = list(processesDir);
        List<String> instances = list(instancesDir);


        // Unique ids go first so they keep their plain upper-case form, e.g. [AB-1, ab, AB] gives
        // AB-1 unchanged, AB to AB, and ab to AB-2 once AB-1 is found taken.
        for (String legacyId: sortIds(processes)) {
            String newId = migrateId(legacyId);

            replace(getProcess(legacyId), "id", legacyId, newId);
            for (String instanceId: instances) {
                replace(getInstance(instanceId), "containerId", legacyId, newId);
            }

            // The move comes after the rewrite because getProcess(legacyId) resolves inside the
            // old directory.
            Files.move(getProcessDir(legacyId), getProcessDir(newId));

            usedIds.add(newId);
        }
    }

    private List<String> list(Path dir) throws IOException {
        try (Stream<Path> elem = java.nio.file.Files.list(dir)) {
            return elem.filter(Files::isDirectory).map(Path::getFileName).map(Path::toString).collect(Collectors.toList());
        }
    }

    /**
     * Move all ids that are unique at the beginning of the list and sorted alphabetically.
     */
    static List<String> sortIds(List<String> processIds) {
            // Grouping on the upper-case form puts ids that differ only in case together. HashMap
            // order does not matter because each half is sorted, and String order puts upper-case
            // before lower-case, e.g. [b, ab, AB] gives [b, AB, ab].
            Map<String, List<String>> collisionMap = processIds.stream().collect(Collectors.groupingBy(String::toUpperCase));
            List<String> ids = new ArrayList<>();
            collisionMap.values().stream().filter(vs -> vs.size() == 1).flatMap(Collection::stream).sorted().forEach(ids::add);
            collisionMap.values().stream().filter(vs -> vs.size() > 1).flatMap(Collection::stream).sorted().forEach(ids::add);
            return ids;
    }


    private String migrateId(String id) {
            String upper = id.toUpperCase();
            while (usedIds.contains(upper)) {
                upper = nextId(upper);
            }
            return upper;
    }

    /**
     * A trailing -number is incremented, otherwise -1 is appended: AB gives AB-1, AB-1 gives AB-2.
     */
    private String nextId(String id) {
            if (id.matches(".*-\\d+")) {
                int hyphenPos = id.lastIndexOf('-');
                String prefix = id.substring(0, hyphenPos);
                String num = id.substring(hyphenPos + 1);
                return prefix.toUpperCase() + '-' + (Integer.parseInt(num) + 1);
            } else {
                return id.toUpperCase() + "-1";
            }
    }

    private Path getProcessDir(String id) {
        return processesDir.resolve(id);
    }

    private Path getProcess(String id) {
        return getProcessDir(id).resolve("process.xml");
    }

    private Path getInstanceDir(String id) {
        return instancesDir.resolve(id);
    }

    private Path getInstance(String id) {
        return getInstanceDir(id).resolve("instance.xml");
    }

    /**
     * Only the exact text attribute="oldId" is replaced, on every line. The file is read fully
     * before being overwritten line by line.
     */
    private void replace(Path file, String attribute, String oldId, String containerId) throws IOException {
        List<String> result;
        try (Stream<String> lines = java.nio.file.Files.lines(file)) {
            result = lines
                    .map(l -> l.replace(attribute + "=\"" + oldId + "\"", attribute + "=\"" + containerId + "\""))
                    .collect(Collectors.toList());
        }
        java.nio.file.Files.write(file, result);
        file.toFile().setLastModified(System.currentTimeMillis() + 1l); //bump the modification time
    }

    public static void main(String[] args) throws IOException {

        // Without an argument the working directory is the environment root.
        Path env = Paths.get("");
        if(args.length > 0) {
            env = Paths.get(args[0]);
        }

        new MigrateProcessId(env.toAbsolutePath()).migrate();
    }
}
