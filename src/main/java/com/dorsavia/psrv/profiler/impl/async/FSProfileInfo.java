/*
 * Profile record kept as profile.xml in the profile's own directory. The one-argument constructor
 * loads that file, or starts an empty configuration when the file is absent, and save writes the
 * inherited configuration back to it. The three-argument form, used for new profiles, also sets
 * the id to the directory name and sets the PID and the pending flag.
 */
package com.dorsavia.psrv.profiler.impl.async;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.profiler.spi.CfgProfileInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Stream;

public class FSProfileInfo extends CfgProfileInfo {

    private static final Log log = Logging.get(FSProfileInfo.class);
    private final Path dir;

    public FSProfileInfo(Path dir) {
        super(read(dir));
        this.dir = dir;
    }

    public FSProfileInfo(Path dir, String pid, boolean pending) {
        this(dir);
        setId(dir.toFile().getName());
        setPid(pid);
        setPending(pending);
    }

    private static Config read(Path dir) {
    	File file = configFile(dir);
        return file.exists() ? Configs.parseXml(file) : Configs.create();
    }

    private static File configFile(Path dir) {
        return dir.resolve("profile.xml").toFile();
    }

    @Override
    public Path getDir() {
        return dir;
    }

    @Override
    public Collection<String> getFiles() {
        ArrayList<String> res = new ArrayList<>();
        // A missing directory gives an empty list; an I/O error while listing is logged, and the
        // names already collected are returned.
        if (dir.toFile().exists()) {
            try (Stream<Path> list = Files.list(dir)) {
                list.filter(p -> !p.toFile().isDirectory()).map(p -> p.toFile().getName()).forEach(res::add);
            } catch (IOException e) {
                log.error(e);
            }
        }
        return res;
    }

    @Override
    public void write(String fileName, String contents) throws IOException {
        // Replaces any existing file of that name and encodes the text with the platform default
        // charset.
        Files.write(dir.resolve(fileName), contents.getBytes());
    }

    @Override
    public void save() {
        cfg.saveAsXml(configFile(dir));
    }

}
