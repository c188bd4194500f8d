/*
 * Writes an export archive to the given output stream through one root zipper. Sub-zippers add
 * prefixes such as "packages/", "modules/", "distribs/", "jvmSettings/" and "envs/". canAdd checks
 * skip entries already written, so packages and modules shared by several distributions appear
 * once. zipDistribution collects the computed dependencies of processes and module instances into
 * a shared DepsCollection. zipDeps then turns those into "jars/" entries, so it must run after the
 * distributions are zipped. close or toByteArray finishes the archive.
 */
package com.dorsavia.psrv.http.export;

import com.dorsavia.fmk2.util.file.Zipper;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.depman.DepManager;
import com.dorsavia.psrv.depman.LockUtil;
import com.dorsavia.psrv.repo.ComputedDeps;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.CustomerDistrib;
import com.dorsavia.psrv.repo.DistEnvInfo;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.JVMSetting;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.RepoPackage;
import com.dorsavia.psrv.repo.ServicePackInfo;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.fs.FSRepository;
import com.dorsavia.psrv.repo.fs.FSVersionedModule;
import com.dorsavia.psrv.repo.fs.writer.InstanceWriter;
import com.dorsavia.psrv.repo.fs.writer.ProcessWriter;
import com.dorsavia.psrv.util.notif.ActivityManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class ExportHelper {
    private static final Log log = Logging.get(ExportHelper.class);
    private final ProcessServer srv;
    private final DepManager depMan;
    private final FSRepository repo;
    private final CustomerDistrib customerDistrib;
    private final ActivityManager act;
    private final Zipper root;
    /**
     * Filled by each zipDistribution call and read by zipDeps.
     */
    private final DepsCollection deps = new DepsCollection();
    private final Zipper modules;
    private final Zipper packages;

    public ExportHelper(
            ProcessServer srv,
            CustomerDistrib customerDistrib, ActivityManager act,
            OutputStream out) {
        this.srv = srv;
        this.depMan = srv.getDepManager();
        this.repo = srv.getRepository();
        this.customerDistrib = customerDistrib;
        this.act = act;
        this.root = new Zipper(out);
        // These zippers write into the root archive under fixed prefixes.
        this.modules = new Zipper(root, "modules/");
        this.packages = new Zipper(root, "packages/");
    }

    public void zipDistribution(ActivityManager act, Distribution dis, List<VersionedPackage> packages)
            throws Exception {
        // Resolution is ensured before any computed dependencies of the distribution are read
        // below.
        srv.modResolver.ensureProperlyResolved(act, packages, dis);
        Zipper dZip = zipDistributionDetail(dis);
        zipComputedDeps(dis, dZip);
        for (VersionedPackage vp : packages) {
            zipPackageDeps(vp, dis);
        }
    }

    private void zipComputedDeps(Distribution dis, Zipper dZip) throws IOException {
        // The distribution's "deps" folder is copied under its version folder only if the folder
        // exists.
        Path depsDir = dis.getDir().toPath().resolve("deps");
        if (depsDir.toFile().exists())
            dZip.addRecursively("deps/", depsDir, null);
    }

    public void zipPackages(
            List<VersionedPackage> packages) throws Exception {
        for (VersionedPackage vp : packages)
            zipPackage(vp);
    }

    public void zipPackage(VersionedPackage vp) throws Exception {
        act.progress("Adding package %s", vp.getName());
        zipPackageInfo(repo.getPackage(vp.getPackageId()));

        // For package "pkgA" version "1.2", the prefix is "pkgA/1.2/", giving
        // "packages/pkgA/1.2/versionedpackage.xml". If that entry already exists, the whole
        // versioned-package tree is skipped.
        String prefix = vp.getPackageId() + "/" + vp.getVersion() + "/";
        if (packages.canAdd(prefix + "versionedpackage.xml")) {
            packages.addText(prefix + "versionedpackage.xml", vp.toXML());
            // Built on root with the full "packages/" path, which places files at the same
            // locations as nesting them in the packages zipper would.
            Zipper zipVP = new Zipper(root, "packages/" + prefix);

            copyFile(vp, zipVP, "schema.xml");
            copyFile(vp, zipVP, "installSchema.xml");

            for (RepoInstance m : vp.getModuleInstances()) {
                Zipper zipRI = new Zipper(zipVP, "instances/" + m.getId() + "/");
                InstanceWriter.write(zipRI, m);
            }

            for (com.dorsavia.psrv.repo.Process ps : vp.getProcesses()) {
                Zipper zipPS = new Zipper(zipVP, "processes/" + ps.getId() + "/");
                ProcessWriter.write(zipPS, ps);
            }
        }
    }

    private Zipper zipDistributionDetail(Distribution dis) throws IOException {
        assert dis.getRelease() != null;
        act.progress("Adding distribution definition");
        // distrib-info.xml is written once per distribution id. distribution.xml goes in the
        // folder for each version.
        String path = "distribs/" + dis.getDistributionId() + "/distrib-info.xml";
        if (root.canAdd(path)) {
            root.addText(path,
                    repo.getDistribution(dis.getDistributionId()).toXML());
        }
        // With a customer distribution, the XML comes from its customer view of the distribution
        // under the root name "distribution". Otherwise the plain distribution XML is used.
        String distXml = customerDistrib == null ? dis.toXML() : customerDistrib.toDistribution(dis).toXML("distribution");
        Zipper dZip = new Zipper(root, "distribs/" + dis.getDistributionId() + "/" + dis.getVersion() + "/");
        dZip.addText("distribution.xml", distXml);
        return dZip;
    }
    
	public void zipJvmSettings() throws IOException {
		// Writes one "<id>.xml" per JVM setting under "jvmSettings/".
		Zipper zip = new Zipper(root, "jvmSettings/");
		act.progress("Adding JVM settings");
		for (JVMSetting js : repo.getJvmSettingsManager().getSettings())
			zip.addText(js.getId() + ".xml", js.toXML());
	}

    public void zipServicePackInfo(ServicePackInfo pack) throws IOException {
        root.addText("service-pack.xml", pack.toXML());
    }

    private void zipPackageInfo(RepoPackage pkg) throws IOException {
        // Lands at "packages/<id>/package.xml", written only once per package id.
        String path = pkg.getId() + "/package.xml";
        if (packages.canAdd(path))
            packages.addText(path, pkg.toXML());
    }

    /**
     * Processes add only computed dependencies. Instances also put their module and adapter into
     * the archive.
     */
    private void zipPackageDeps(VersionedPackage vp, Distribution dis) throws Exception {
        for (com.dorsavia.psrv.repo.Process ps : vp.getProcesses()) {
            zipProcessDeps(ps, dis);
        }
        for (RepoInstance m : vp.getModuleInstances(dis)) {
            zipInstanceDeps(m, dis, vp.getPackageId());
        }
    }

    private void copyFile(VersionedPackage vp, Zipper zip, String name) throws Exception {
        File file = new File(vp.getDir(), name);
        if (file.exists())
            zip.addFile(name, file.toPath());
    }

    private void zipProcessDeps(com.dorsavia.psrv.repo.Process ps, Distribution dis) {
        // A process with no computed dependencies adds nothing.
        ComputedDeps processDeps = dis.getComputedDeps(ps);
        if (processDeps != null)
            deps.add(processDeps);
    }

    private void zipInstanceDeps(RepoInstance instance, Distribution dis, String packageId) throws IOException {
        // The instance's module dependency is locked to the distribution's versions before the
        // module is looked up.
        Dependency dep = LockUtil.lockVersions(dis, packageId, instance.getModuleDependency());
        VersionedModule module = repo.modules().getModule(dep);
        zipModuleIfNeeded(module);
        Dependency adapter = instance.getAdapterDependency();
        if (adapter != null) {
            // An adapter the repository does not know yet is scanned first, so the getModule call
            // below can find it.
            if (!repo.modules().hasModule(adapter))
                srv.modResolver.scanModule(adapter);
            zipModuleIfNeeded(repo.modules().getModule(adapter));
        }
        deps.add(dis.getComputedDeps(instance));
    }

    private void zipModuleIfNeeded(VersionedModule mod) throws IOException {
        // For org "acme", name "core" and version "2.0", the entries are
        // "modules/acme/core/module-info.xml" and files under "modules/acme/core/2.0/".
        String prefix = mod.getOrg() + "/" + mod.getName() + "/";
        String moduleInfoPath = prefix + "module-info.xml";
        if (modules.canAdd(moduleInfoPath)) {
            modules.addText(moduleInfoPath, repo.getModuleInfo(mod.getName()).toXML());
        }
        String versionPrefix = prefix + mod.getVersion() + "/";
        // This module.xml path serves as the marker that tells whether this module version's
        // directory has already been copied.
        String instancePath = versionPrefix + "module.xml";
        if (modules.canAdd(instancePath)) {
            FSVersionedModule fs = (FSVersionedModule) mod;
            // Copies every regular file under the module directory, keeping its relative path with
            // separators turned into "/".
            try (Stream<Path> walk = Files.walk(fs.getDir().toPath())) {
                walk.forEach(p -> {
                    try {
                        if (p.toFile().isFile()) {
                            modules.addFile(versionPrefix
                                    + fs.getDir().toPath().relativize(p).toString().replace(File.separator, "/"), p);
                        }
                    } catch (IOException e) {
                        // A file that fails to add is logged and stops the export with an error.
                        log.error(e);
                        throw new UncheckedIOException(e);
                    }
                });
            } catch (UncheckedIOException e) {
                // The forEach lambda cannot throw the checked IOException, so it is wrapped there
                // and the original exception is rethrown here.
                throw e.getCause();
            }

        }
    }

    /**
     * Dependencies whose shorthand key is in alreadyDeliveredJars are skipped; a null map skips
     * none. Each remaining jar found in the local Ivy store is added under "jars/<path>" with its
     * descriptor. Missing jars are gathered first, so a single exception lists all of them. Only
     * the dependencies actually zipped are returned.
     */
    public Collection<Dependency> zipDeps(ActivityManager act, Distribution dis, Map<String, Dependency> alreadyDeliveredJars) throws Exception {
        Collection<Dependency> dependencies = deps.getDeps();
        ArrayList<Dependency> zippedDeps = new ArrayList<>(dependencies.size());
        ArrayList<Path> missingFiles = new ArrayList<>();
        for (Dependency dep : dependencies) {
            if (alreadyDeliveredJars != null 
            		&& alreadyDeliveredJars.containsKey(dep.toShortHandString()))
        		continue;
            act.progress("Adding to archive: %s", dep.getPath());
            Path jarInLocalIvy = srv.modResolver.findJarInLocalIvy(dep, true);
            if (Files.isRegularFile(jarInLocalIvy)) {
                addFileWithSha("jars/" + dep.getPath(), jarInLocalIvy);
                // The descriptor is added through the same method, so it also gets its .sha1
                // sibling and is never written twice.
                depMan.addDependencyDescriptor(dep, this::addFileWithSha);
                zippedDeps.add(dep);
            } else {
                missingFiles.add(jarInLocalIvy);
            }
        }
        if (!missingFiles.isEmpty()) {
            act.reject("Missing %d files from zip after resolution.", missingFiles.size());
            throw new RuntimeException("Missing files from zip after resolution: " + missingFiles);
        }
        return zippedDeps;
    }

    /**
     * Does nothing when the path is already in the archive. Otherwise it adds the file and, if a
     * sibling like "lib.jar.sha1" exists, adds it at the entry path plus ".sha1".
     */
    private void addFileWithSha(String path, Path localFile) throws IOException {
        if (!root.canAdd(path)) {
            return;
        }
        root.addFile(path, localFile);
        String shaSuffixed = localFile.getFileName().toString() + ".sha1";
        Path withSha = localFile.resolveSibling(shaSuffixed);
        if (Files.isRegularFile(withSha)) {
            root.addFile(path + ".sha1", withSha);
        }
    }

    @Deprecated
    public Set<Dependency> getDeps() {
        return deps.getDeps();
    }

    public byte[] toByteArray() throws IOException {
        // The root zipper is closed before its bytes are taken.
        root.close();
        return root.toByteArray();
    }

    public void zipEnvs(Customer customer, ServicePackInfo pack) throws Exception {
        // An environment declared twice in the pack only logs a warning. It is zipped once, under
        // its first declaration.
        HashSet<String> done = new HashSet<>();
        for (DistEnvInfo env : pack.getEnvironments()) {
            if (done.contains(env.getName())) {
                log.warn("Env %s multiply declared in service pack %s", env.getName(), pack.getId());
            } else {
                done.add(env.getName());
                zipEnv(customer, env);
            }
        }
    }

    private void zipEnv(Customer customer, DistEnvInfo info) throws Exception {
        Environment env = customer.getEnvManager().getEnv(info.getName());
        // The environment's directory is copied under "envs/" with the environment name as the
        // entry prefix.
        Zipper zipper = new Zipper(root, "envs/");
        // this excludes '.git' folder
        zipper.addRecursively(env.getName(), env.getDir().toPath(), p -> !p.startsWith(".git"));
    }

    /**
     * Finishes the archive without reading it back.
     */
    public void close() throws IOException {
        root.close();
    }
}
