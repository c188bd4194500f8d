// Stand-in for the Gradle tooling API (Gradle cannot run here): only the members GradleResolver calls.
// The "resolve" build of the project (lib/gradle-resolver.zip) is done here: it reads the project's
// input.json and hands each module and multiconf to Apache Ivy, copying the artifacts into jarsDir
// (laid out as an Ivy cache: <org>/<name>/<rev>/<type>s/<file>).
package org.gradle.tooling;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.module.descriptor.Configuration;
import org.apache.ivy.core.module.descriptor.DefaultDependencyDescriptor;
import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor;
import org.apache.ivy.core.module.descriptor.OverrideDependencyDescriptorMediator;
import org.apache.ivy.core.module.id.ModuleId;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.matcher.ExactPatternMatcher;
import org.apache.ivy.plugins.resolver.ChainResolver;
import org.apache.ivy.plugins.resolver.FileSystemResolver;
import org.apache.ivy.plugins.resolver.IBiblioResolver;
import org.apache.ivy.plugins.resolver.RepositoryResolver;
import org.apache.ivy.plugins.resolver.URLResolver;
import org.apache.ivy.util.DefaultMessageLogger;
import org.apache.ivy.util.Message;
import org.gradle.tooling.events.ProgressListener;
import org.gradle.tooling.events.task.TaskFinishEvent;
import org.gradle.tooling.events.task.TaskOperationDescriptor;

/**
 * Builds a model without running Gradle: get first requires a build.gradle in the project
 * directory, then answers through a dynamic proxy backed by a map of values. When the "resolve"
 * task was requested, getDependencies maps each multiconf and module id to artifact rows, and
 * getInfo gives the project directory and java.home. Methods with no entry return null, and
 * toString returns the model type's name.
 */
public class ModelBuilder<T> {
    private final File projectDir;
    private final Class<T> type;
    private final List<String> tasks = new ArrayList<>();
    private final List<ProgressListener> listeners = new ArrayList<>();

    ModelBuilder(File projectDir, Class<T> type) {
        this.projectDir = projectDir;
        this.type = type;
    }

    public ModelBuilder<T> withArguments(List<String> args) {
        // Arguments are ignored here, unlike Gradle, which passes them to the build.
        return this;
    }

    public ModelBuilder<T> forTasks(String... names) {
        tasks.addAll(Arrays.asList(names));
        return this;
    }

    public ModelBuilder<T> addProgressListener(ProgressListener listener) {
        listeners.add(listener);
        return this;
    }

    public T get() throws GradleConnectionException {
        if (!new File(projectDir, "build.gradle").isFile())
            throw new GradleConnectionException("Could not fetch model of type '" + type.getSimpleName() + "'",
                    new IllegalStateException("No Gradle build found in " + projectDir));
        Map<String, Object> values = new HashMap<>();
        try {
            // Only a "resolve" task has any effect in this stub, and Apache Ivy does the
            // resolution; Gradle runs whatever tasks are named.
            if (tasks.contains("resolve")) values.put("getDependencies", resolve());
            values.put("getInfo", Map.of("projectDir", projectDir.getPath(), "java.home", System.getProperty("java.home")));
        } catch (GradleConnectionException e) {
            throw e;
        } catch (Exception e) {
            throw new GradleConnectionException("Could not run build action using Gradle", e);
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            Object v = values.get(m.getName());
            if (v == null && m.getDeclaringClass() == Object.class) return m.getName().equals("toString") ? type.getName() : null;
            return a != null && a.length == 1 && v instanceof Map ? ((Map<?, ?>) v).get(a[0]) : v;
        }));
    }

    @SuppressWarnings("unchecked")
    private Map<String, List<String[]>> resolve() throws Exception {
        Map<String, Object> in = new ObjectMapper().readValue(new File(projectDir, "input.json"), Map.class);
        Message.setDefaultLogger(new DefaultMessageLogger(Message.MSG_WARN));
        IvySettings settings = new IvySettings();
        String cache = String.valueOf(in.get("ivyResolvedPath"));
        settings.setDefaultCache(cache.startsWith("file:") ? new File(java.net.URI.create(cache)) : new File(cache));
        ChainResolver chain = new ChainResolver();
        chain.setName("chain");
        for (Map<String, String> r : (List<Map<String, String>>) in.get("repositories")) {
            if ("maven".equals(r.get("type"))) {
                IBiblioResolver b = new IBiblioResolver();
                b.setName(r.get("name"));
                b.setM2compatible(true);
                b.setRoot(r.get("url"));
                chain.add(b);
            } else {
                String url = r.get("url");
                RepositoryResolver res = url.matches("[a-zA-Z][\\w+.-]+:/.*") ? new URLResolver() : new FileSystemResolver();
                res.setName(r.get("name"));
                res.addIvyPattern(url + r.get("ivy"));
                res.addArtifactPattern(url + r.get("artifact"));
                chain.add(res);
            }
        }
        settings.addResolver(chain);
        settings.setDefaultResolver("chain");
        Ivy ivy = Ivy.newInstance(settings);
        Path jars = Path.of(String.valueOf(in.get("jarsDir")));
        List<String> nonLocal = (List<String>) in.getOrDefault("nonLocalPaths", Collections.emptyList());
        Map<String, Map<String, Object>> locks = (Map<String, Map<String, Object>>) in.getOrDefault("locks", Collections.emptyMap());
        Map<String, List<String[]>> res = new HashMap<>();
        for (Map<String, Object> mc : (List<Map<String, Object>>) in.get("multiconfs")) {
            List<Map<String, String>> deps = (List<Map<String, String>>) mc.get("deps");
            res.put((String) mc.get("id"), resolve(ivy, jars, nonLocal, locks, deps, ":multiconf-" + mc.get("projectName")));
        }
        for (Map<String, Object> m : (List<Map<String, Object>>) in.get("modules")) {
            List<Map<String, String>> deps = new ArrayList<>();
            for (String conf : (List<String>) m.get("confs"))
                deps.add(Map.of("org", (String) m.get("org"), "name", (String) m.get("name"), "rev", (String) m.get("rev"), "conf", conf));
            res.put((String) m.get("id"), resolve(ivy, jars, nonLocal, locks, deps, ":module-" + m.get("projectName")));
        }
        return res;
    }

    private List<String[]> resolve(Ivy ivy, Path jars, List<String> nonLocal, Map<String, Map<String, Object>> locks,
                                   List<Map<String, String>> deps, String taskPath) throws Exception {
        DefaultModuleDescriptor md = new DefaultModuleDescriptor(ModuleRevisionId.newInstance("psrv-resolve", taskPath.substring(1).replaceAll("[^\\w.-]", "_"), "working"), "integration", null);
        Set<String> confs = new LinkedHashSet<>();
        for (Map<String, String> d : deps) {
            String conf = d.get("conf") == null ? "default" : d.get("conf");
            if (confs.add(conf)) md.addConfiguration(new Configuration(conf));
            DefaultDependencyDescriptor dd = new DefaultDependencyDescriptor(md, ModuleRevisionId.newInstance(d.get("org"), d.get("name"), d.get("rev")), false, false, true);
            dd.addDependencyConfiguration(conf, conf);
            md.addDependency(dd);
        }
        locks.forEach((org, l) -> {
            if (l.get("rev") != null)
                md.addDependencyDescriptorMediator(new ModuleId(org, "*"), ExactPatternMatcher.INSTANCE, new OverrideDependencyDescriptorMediator(null, (String) l.get("rev")));
            ((Map<String, String>) l.getOrDefault("names", Collections.emptyMap())).forEach((name, rev) ->
                    md.addDependencyDescriptorMediator(new ModuleId(org, name), ExactPatternMatcher.INSTANCE, new OverrideDependencyDescriptorMediator(null, rev)));
        });
        ResolveReport report = ivy.resolve(md, new ResolveOptions().setConfs(confs.toArray(new String[0])).setValidate(false));
        if (report.hasError())
            throw new GradleConnectionException("Could not run build action using Gradle",
                    new IllegalStateException("Could not resolve all dependencies for " + taskPath + ": " + String.join("; ", report.getAllProblemMessages())));
        List<String[]> rows = new ArrayList<>();
        for (String conf : confs) {
            for (ArtifactDownloadReport adr : report.getConfigurationReport(conf).getAllArtifactsReports()) {
                File f = adr.getLocalFile();
                if (f == null) continue;
                ModuleRevisionId id = adr.getArtifact().getModuleRevisionId();
                String rel = String.join("/", id.getOrganisation(), id.getName(), id.getRevision(), adr.getArtifact().getType() + "s", f.getName());
                Path target = jars.resolve(rel);
                if (!Files.isRegularFile(target) || Files.size(target) != f.length()) {
                    Files.createDirectories(target.getParent());
                    Files.copy(f.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
                }
                String origin = adr.getArtifactOrigin() == null ? "" : adr.getArtifactOrigin().getLocation();
                boolean local = adr.getArtifactOrigin() != null && adr.getArtifactOrigin().isLocal() && nonLocal.stream().noneMatch(origin::contains);
                rows.add(new String[]{"org", id.getOrganisation(), "name", id.getName(), "rev", id.getRevision(), "conf", conf, "path", rel, "local", String.valueOf(local)});
            }
        }
        TaskOperationDescriptor desc = new TaskOperationDescriptor() {
            public String getTaskPath() { return taskPath; }
            public String getDisplayName() { return "Task " + taskPath; }
        };
        TaskFinishEvent ev = new TaskFinishEvent() {
            public TaskOperationDescriptor getDescriptor() { return desc; }
            public String getDisplayName() { return "Task " + taskPath + " SUCCESS"; }
        };
        // Listeners get one finish event per resolved module or multiconf, sent after it succeeds,
        // unlike Gradle, which also sends start and progress events.
        listeners.forEach(l -> l.statusChanged(ev));
        return rows;
    }
}
