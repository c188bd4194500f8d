/*
 * Installs a service pack that arrives as a zip stream. The first entry must be service-pack.xml,
 * and its parsed info gates the rest. Later entries are routed by path prefix to handlers that
 * write into the repository, the module cache, the jar cache, environment directories or home.
 * Handlers record the distributions, packages, modules and environments they touch in sets. Once
 * the stream ends, the pack info is registered and one update event fires for each recorded item,
 * and each touched environment is committed first. The info and the sets are never cleared, so one
 * instance serves one upload.
 */
package com.dorsavia.psrv;

import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.io.Files;
import com.dorsavia.launchutils.Utils;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.EnvInfo;
import com.dorsavia.psrv.repo.JVMSettingsManager;
import com.dorsavia.psrv.repo.ModuleInfo;
import com.dorsavia.psrv.repo.RepoPackage;
import com.dorsavia.psrv.repo.ServicePackInfo;
import com.dorsavia.psrv.repo.fs.FSEnvManager;
import com.dorsavia.psrv.repo.fs.FSEnvironment;
import com.dorsavia.psrv.repo.fs.FSRepository;
import com.dorsavia.psrv.repo.impl.CfgServicePackInfo;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UploadServicePack {
    private static final Log log = Logging.get(UploadServicePack.class);

    private final ProcessServer srv;
    private final FSRepository repo;
    private HashSet<String> updatedDistribs = new HashSet<>();
    private HashSet<String> updatedPackages = new HashSet<>();
    private HashSet<String> modules = new HashSet<>();
    private HashSet<String> envs = new HashSet<>();
    private ServicePackInfo info;

    public UploadServicePack(ProcessServer srv) {
        this.srv = srv;
        this.repo = srv.getRepository();
    }

    public void uploadServicePack(ActivityManager act, ZipInputStream zin) throws Exception {
        // Handlers read nc rather than zin. ZipInputStream.read stops at the end of the current
        // entry, so each handler sees only that entry's bytes.
        InputStream nc = FileUtil.nonCloseable(zin);

        ZipEntry e = zin.getNextEntry();
        while (e != null) {
            String path = e.getName();
            if (log.isDebugEnabled())
                log.debug(path);
            // The first entry goes here whatever its name, and checkServicePack throws unless it
            // is the descriptor.
            if (info == null) {
                info = checkServicePack(e, nc);
            } else if (path.endsWith("instance.json")) {
                // instance.json entries are skipped
            } else if (e.isDirectory() && !path.startsWith("documentations")) {
                // directory entries are skipped; files create their enclosing directories
            } else {
                act.progress("Unpacking %s", e.getName());
                // Routing matches raw prefixes, and directory entries reach only the
                // documentations branch.
                if (path.startsWith("distribs")) {
                    handleDistribFile(e, nc);
                } else if (path.startsWith("packages")) {
                    handlePackageFile(e, nc);
                } else if (path.startsWith("modules")) {
                    handleModuleFile(e, nc);
                } else if (path.startsWith("jvmSettings")) {
                    handleJvmSettings(e, nc);
                } else if (path.startsWith("envs")) {
                    handleEnv(e, nc, info);
                } else if (path.startsWith("documentations")) {
                    handleDocs(e, nc);
                } else if (path.startsWith("jars")) {
                    handleJar(e, nc);
                } else {
                    log.warn("Unknown path found in zip: %s", path);
                }
            }
            e = zin.getNextEntry();
        }
        // This runs only after every entry is unpacked. If a handler throws, the files written so
        // far remain, but no pack info is registered and no events fire.
        repo.addServicePackInfo(info);
        fireUpdates();
    }

    private ServicePackInfo checkServicePack(ZipEntry e, InputStream in) {
        // ZipEntry.toString returns the entry name, so the descriptor must sit at the archive
        // root.
        if (e.toString().equals("service-pack.xml")) {
            CfgServicePackInfo info = new CfgServicePackInfo(Configs.parseXml(in));
            // An incremental pack is rejected unless the version it requires is already recorded
            // in the repository.
            if (info.isIncremental() && !repo.containsServicePack(info.getRequiredVersion())) {
                throw new IllegalStateException("Required service pack was not installed: " + info.getRequiredVersion());
            }
            return info;
        } else {
            throw new IllegalStateException("Invalid service pack");
        }
    }

    private void addPackage(String id) {
        updatedPackages.add(id);
    }


    private void addDistrib(String id) {
        updatedDistribs.add(id);
    }

    private void addModule(String org, String name) {
        modules.add(org + ":" + name);
    }

    private void fireUpdates() {
        for (String pkg : updatedDistribs) {
            repo.fireUpdate(DistributionInfo.class, repo.getDistribution(pkg));
        }
        for (String pkg : updatedPackages) {
            repo.fireUpdate(RepoPackage.class, repo.getPackage(pkg));
        }
        for (String pkg : modules) {
            String[] tok = pkg.split(":");
            // Keys have the form "org:name", and the lookup uses the name alone. For example,
            // "acme:core" looks up "core".
            repo.fireUpdate(ModuleInfo.class, repo.getModuleInfo(tok[1]));
        }
        for (String name : envs) {
            FSEnvManager mgr = srv.envManager;
            FSEnvironment en = mgr.getEnv(name);
            // The environment is committed with an empty action and a message that names the pack
            // id.
            en.gt().commit(() -> {}, "Installed service pack %s", info.getId());
            mgr.fireUpdate(EnvInfo.class, en.getInfo());
        }
    }
    
    private void handleJar(ZipEntry e, InputStream nc) throws IOException {
        // substring(5) strips the "jars/" prefix, so "jars/a/b.jar" becomes "a/b.jar" under the
        // jar cache.
        File dest = insideDir(srv.opt.getPsrvJarCache(), new File(srv.opt.getPsrvJarCache(), e.getName().substring(5)));
        unpack(nc, dest);
    }

    /**
     * Both paths are made absolute and normalized before the prefix test. With base /r, the entry
     * "packages/../../etc/x" resolves to /etc/x and throws. Path.startsWith compares whole name
     * elements, so /r2 does not count as inside /r.
     */
    private static File insideDir(File base, File dest) throws IOException {
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path destPath = dest.toPath().toAbsolutePath().normalize();
        if (!destPath.startsWith(basePath)) {
            throw new IOException("Entry is outside of the target directory: " + dest);
        }
        return dest;
    }

    private void unpack(InputStream in, File dest) throws IOException {
        // The parent directories are created first. FileOutputStream then truncates any existing
        // file, so a repeated entry overwrites the earlier copy.
        Files.createEnclosingDir(dest);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(dest))) {
            Utils.pipe(in, out, true);
        }
    }

    private void handlePackageFile(ZipEntry e, InputStream nc) throws IOException {
        // The second path segment is the package id, so "packages/p1/x.xml" records p1, and the
        // file keeps its full entry path under the repository dir.
        String[] tok = e.getName().split("/");
        addPackage(tok[1]);
        unpack(nc, insideDir(repo.getDir(), new File(repo.getDir(), e.getName())));
    }

    private void handleJvmSettings(ZipEntry e, InputStream nc) {
        String[] tok = e.getName().split("/");
        // "jvmSettings/default.xml" gives the id "default". replace drops every ".xml" occurrence,
        // not only the suffix.
        String id = tok[1].replace(".xml", "");
        JVMSettingsManager mgr = repo.getJvmSettingsManager();
        // An existing id is updated in place. Otherwise the parsed config is added, and addSetting
        // receives no id.
        if (mgr.hasSetting(id)) {
            mgr.updateSetting(id, Configs.parseXml(nc));
        } else {
            mgr.addSetting(Configs.parseXml(nc));
        }
    }

    /**
     * Matching "modules/acme/core/lib/a.jar" gives org acme, name core and rest lib/a.jar.
     */
    private static final Pattern LEGACY_MOD_FILE = Pattern.compile("modules/([^/]+)/([^/]+)/(.*)");
    private void handleModuleFile(ZipEntry e, InputStream nc) throws IOException {
        Matcher m = LEGACY_MOD_FILE.matcher(e.getName());
        if(m.matches()) {
            String org = m.group(1);
            String name = m.group(2);
            String rest = m.group(3);

            addModule(org, name);

            Path dir;
            // Only module-info.xml goes to the repository's module dir, and every other file goes
            // to the module cache. Both land at <dir>/<name>/<rest>, with org left out of the
            // path.
            if ("module-info.xml".equals(rest)) {
                dir = repo.getModuleDir().toPath();
            } else {
                dir = srv.getModuleCache().getModuleDir().toPath();
            }

            File file = insideDir(dir.toFile(), dir.resolve(name).resolve(rest).toFile());

            Files.createEnclosingDir(file);
            unpack(nc, file);
        } else {
            // Entries such as "modules/x" are logged and not recorded, and the upload continues.
            log.error("Unsupported entry: %s", e.getName());
        }
    }

    private void handleDistribFile(ZipEntry e, InputStream nc) throws IOException {
        String[] tok = e.getName().split("/");
        // Handled like packages: tok[1] is recorded as the distribution id, and the file keeps its
        // entry path under the repository dir.
        addDistrib(tok[1]);
        File file = insideDir(repo.getDir(), new File(repo.getDir(), e.getName()));
        unpack(nc, file);
    }

    private void handleEnv(ZipEntry e, InputStream nc, ServicePackInfo info) throws IOException {
        String[] tok = e.getName().split("/");
        // "envs/prod/conf.xml" in a pack with version 2.1 goes to environment "prod-2.1" at path
        // conf.xml. The name is recorded even when the file is then skipped.
        String envName = tok[1] + "-" + info.getVersion();
        envs.add(envName);
        File dir = srv.envManager.getEnvDir(envName);
        // Joining with the platform separator keeps nested folders below the environment
        // directory.
        String path = StringUtils.join(File.separator, Arrays.copyOfRange(tok, 2, tok.length));
        // Only failover.xml at the top of an environment is skipped, and nested files with that
        // name are written.
        if (path.equals("failover.xml")) {
            // ignore this file
            return;
        } else {
            unpack(nc, insideDir(dir, new File(dir, path)));
        }
    }

    private void handleDocs(ZipEntry e, InputStream nc) throws IOException {
        String[] tok = e.getName().split("/");
        // Every segment is kept, including "documentations", so "documentations/guide/a.html"
        // lands at <home>/documentations/guide/a.html.
        Path dest = Paths.get(srv.opt.getHome().getAbsolutePath(), tok);
        // The return value is unused, and the call serves only to throw for paths outside home.
        insideDir(srv.opt.getHome(), dest.toFile());
        // Directory entries create directories. File entries create their parent directories
        // before being written.
        if (e.isDirectory()) {
            java.nio.file.Files.createDirectories(dest);
        } else {
            java.nio.file.Files.createDirectories(dest.getParent());
            try (OutputStream out = new BufferedOutputStream(java.nio.file.Files.newOutputStream(dest))) {
                Utils.pipe(nc, out, true);
            }
        }
    }

}
