/*
 * Builds Ivy settings from the repository's resolvers. It generates ivysettings XML with one
 * "chain" resolver holding every enabled resolver, writes it to a temp file and loads it. The
 * constructor makes sure the jar cache directory and its "gradle" subdirectory exist. It also
 * records the cache's canonical path, which relativeClassPath uses later.
 */
package com.dorsavia.psrv.util.ivy;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.repo.IvyResolver;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;

import org.apache.ivy.core.settings.IvySettings;

public class IvySettingsMgr {

    private static final Log log = Logging.get(IvySettingsMgr.class);

    private final Repository repo;
    private final CSOptions opt;
    private final String psrvJarPath;

    public IvySettingsMgr(Repository repo, CSOptions opt) {
        this.repo = repo;
        this.opt = opt;

        var psrvJarCache = opt.getPsrvJarCache();
        try {
            // The canonical path is taken before the directory may be created.
            psrvJarPath = psrvJarCache.getCanonicalPath();
        }
        catch (IOException e) {
            ExceptUtils.throwAsUnchecked(e);
            // throwAsUnchecked rethrows the exception. This throw lets the compiler treat the
            // final field as assigned or the constructor as exited.
            throw new IllegalStateException();
        }

        if (!psrvJarCache.isDirectory()) {
            FileUtil.mkdirs(psrvJarCache);
        }

        // Create Gradle CacheDir
        var gradleDistDir = new File(psrvJarCache, "gradle");
        if (!gradleDistDir.isDirectory()) {
            FileUtil.mkdirs(gradleDistDir);
        }
    }

    public IvySettings getIvySettings() {
        return getIvySettings(repo.getIvyResolvers().getIvyResolvers());
    }

    public IvySettings getIvySettings(Collection<IvyResolver> repos) {
        var s = new IvySettings();
        var f = getIvySettingsContent(repos);

        File file = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug("Parsing ivy settings:\n" + f);
            }
            // A temp file is used because the settings are loaded from a File. The finally block
            // deletes it whether loading succeeds or fails.
            file = File.createTempFile("ivy_settings", ".xml");
            Files.store(file, f.getBytes(StandardCharsets.UTF_8));
            s.load(file);
        }
        catch (Exception e) {
            // Parse errors are logged and rethrown, so the caller never gets partly or wholly
            // unloaded settings.
            log.error(e, "Error while parsing Ivy settings: %s \n%s", e, f);
            ExceptUtils.throwAsUnchecked(e);
        }
        finally {
            if (null != file) {
                FileUtil.delete(file);
            }
        }
        return s;
    }

    public String getIvySettingsContent(Collection<IvyResolver> repos) {
        var f = "";
        // defaultResolver names "chain", which matches the chain element that genResolvers emits.
        f += "<ivysettings>\n"
                + "  <settings defaultResolver=\"chain\"/>\n"
                + "  <resolvers>\n"
                + genResolvers(repos);
        f += "  </resolvers>\n";
        f += "</ivysettings>";
        return f;
    }

    private String genResolvers(Collection<IvyResolver> repos) {
        var b = new StringBuilder(4096);
        b.append("    <chain name='chain'>\n");
        for (var r : repos) {
            // A resolver is included only if the options enable its id. If none are enabled, the
            // chain is empty.
            if (opt.isResolverEnabled(r.getId())) {
                b.append("      ");
                genResolver(b, r);
            }
        }
        b.append("    </chain>\n");
        return b.toString();
    }

    private void genResolver(StringBuilder b, IvyResolver r) {
        // Each resolver's XML template has `${name}` and `${artifactoryHost}` filled in from the
        // resolver and the options.
        b.append(
                r.getXmlSource()
                        .replace("${name}", r.getName())
                        .replace("${artifactoryHost}", opt.getArtifactoryHost())
        )
                .append("\n");
    }

    public String relativeClassPath(String cp) {
        // For example, with cache "/opt/cache", "/opt/cache/a.jar" becomes "${jarURL}/a.jar".
        // Paths not written in the canonical form stay unchanged.
        return cp.replace(psrvJarPath, "${jarURL}");
    }

    public Path getIvyResolvedPath() {
        return opt.getPsrvJarCache().toPath().resolve("ivy-resolved");
    }

}
