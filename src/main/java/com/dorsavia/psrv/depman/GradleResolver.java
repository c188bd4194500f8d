/*
 * Resolves dependency sets by running a bundled Gradle project through the Gradle Tooling API.
 * Unless a root directory is passed in, the constructor extracts that project into the server
 * home's gradle-resolve directory and logs its Gradle info. Each resolve call writes an input.json
 * into the root describing the repositories, multi-confs, modules and version locks, then runs the
 * "resolve" task. It reads the results back per id from the returned ExtraModelBuilder. Build
 * progress events are forwarded to the caller's ActivityManager and to download notifications.
 */
package com.dorsavia.psrv.depman;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.launchutils.Utils;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.PsrvSysProps;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.IvyResolver;
import com.dorsavia.psrv.repo.ReleaseType;
import com.dorsavia.psrv.repo.VersionLock;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.psrv.util.Maps;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.util.ExceptionUtils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.ivy.plugins.resolver.ChainResolver;
import org.apache.ivy.plugins.resolver.DependencyResolver;
import org.apache.ivy.plugins.resolver.FileSystemResolver;
import org.apache.ivy.plugins.resolver.IBiblioResolver;
import org.apache.ivy.plugins.resolver.RepositoryResolver;
import org.apache.ivy.plugins.resolver.URLResolver;
import org.gradle.tooling.GradleConnectionException;
import org.gradle.tooling.GradleConnector;
import org.gradle.tooling.ModelBuilder;
import org.gradle.tooling.ProjectConnection;
import org.gradle.tooling.events.ProgressListener;
import org.gradle.tooling.events.StatusEvent;
import org.gradle.tooling.events.task.TaskFinishEvent;

public class GradleResolver implements OnlineDepManager {
	private static final Log log = Logging.get(GradleResolver.class);

	private final PsrvBoot boot;
	/**
	 * Gradle project directory used by every connection; input.json is written here too, so it
	 * must be set before resolve is called.
	 */
	private Path gradleRoot;

	public GradleResolver(PsrvBoot srv, Path overrideGradleRoot) {
		this.boot = srv;
		this.gradleRoot = overrideGradleRoot;
		// With no override, the bundled project is prepared here, and any IOException from that is
		// rethrown unchecked.
		if (overrideGradleRoot == null)
			try {
				this.gradleRoot = prepareGradleRoot();
			} catch (IOException e) {
				throw ExceptionUtils.asRuntime(e);
			}
	}

	@Override
	public Map<String, List<DependencyResult>> resolve(ActivityManager act,
	                                                   Collection<DepMultiConf> multiConfs,
	                                                   Collection<DepVersionedModule> modules,
	                                                   Collection<VersionLock> locks,
	                                                   ReleaseType releaseType) {
		// Number of multi-confs and modules actually written to input.json; it is also the step
		// total shown to the user.
		int resolveCount;
		try {
			resolveCount = createInputJson(multiConfs, modules, locks, releaseType);
		} catch (IOException e) {
			throw ExceptionUtils.asRuntime(e);
		}
		Map<String, List<DependencyResult>> resolveResult = new HashMap<>();
		// Gradle is not started when nothing was encoded, so in that case no id appears in the
		// returned map, not even mapped to an empty list.
		if (resolveCount == 0)
			return resolveResult;

		ExtraModelBuilder model = launchGradleResolve(act, resolveCount);
		for (DepMultiConf multiConf :multiConfs) {
			resolveResult.put(multiConf.getId(), decodeDependencies(model, multiConf.getId()));
		}
		// Module ids go into the same map after multi-conf ids, so a module whose id equals a
		// multi-conf id replaces that entry.
		for (DepVersionedModule module :modules) {
			resolveResult.put(module.getId(), decodeDependencies(model, module.getId()));
		}
		return resolveResult;
	}

	/**
	 * Turns the model's rows for one id into DependencyResults, one per String[] handed to
	 * Configs.create. A null list means Gradle produced nothing for that id; this is reported as a
	 * rejected "Resolve" notification and an empty list is returned.
	 */
	private List<DependencyResult> decodeDependencies(ExtraModelBuilder model, String id) {
		List<DependencyResult> deps = new ArrayList<>();
		List<String[]> dependencies = model.getDependencies(id);
		if (dependencies == null) {
			boot.notif().start("Resolve").reject(new RuntimeException("resolve failed on " + id));
			return deps;
		}
		for (String[] pairs : dependencies) {
			DependencyResult dep = new DependencyResult(Configs.create((Object[])pairs));
			deps.add(dep);
		}
		return deps;
	}

	private Path prepareGradleRoot() throws IOException {
		Path gradleResolve = boot.opt.getHome().toPath().resolve("gradle-resolve");
		Path propPath = gradleResolve.resolve("version.properties");
		// The version marker is written only after unzip succeeds, so an interrupted extraction is
		// retried on the next start.
		if (needUpdate(propPath)) {
			unzip(gradleResolve);
			Files.write(propPath, Collections.singletonList("version=" + boot.getVersion().getAppVersion()));
		}
		// The info query is only logged, and any failure here is logged without stopping
		// construction.
		try (ProjectConnection connection = gradleConnect(gradleResolve)) {
			ModelBuilder<GradleInfo> infoBuilder = getBuilder(connection, GradleInfo.class);
			GradleInfo gradleInfo = infoBuilder.get();
			log.info("Received gradle info: " + gradleInfo.getInfo());
		} catch (Exception e) {
			log.error("Error while getting gradle info: " + e, e);
		}
		return gradleResolve;
	}

	/**
	 * Re-extraction is forced when the marker file is missing or unreadable, or when its version
	 * differs from the running app version, including when the key is absent.
	 */
	private boolean needUpdate(Path propPath) {
		if (Files.notExists(propPath))
			return true;
		try (BufferedReader reader = Files.newBufferedReader(propPath)) {
			Properties p = new Properties();
			p.load(reader);
			return !Objects.equals(boot.getVersion().getAppVersion(), p.getProperty("version"));
		} catch (IOException e) {
			return true; // to force gradle-resolver.zip unpacking
		}
	}

	private ExtraModelBuilder launchGradleResolve(ActivityManager act, int resolveCount) {
		// Sets the step total up front; each finished ":module-" or ":multiconf-" task then
		// advances one step.
		act.step(0, resolveCount, "Resolving " + resolveCount + " modules");

		try (ProjectConnection connection = gradleConnect(gradleRoot)) {
			// Open download notifications keyed by download display name, filled by StatusEvents
			// and closed as successful by the next event that is neither a StatusEvent nor a
			// TaskFinishEvent.
			Map<String, ActivityManager> progress = new HashMap<>();
			ModelBuilder<ExtraModelBuilder> builder = getBuilder(connection, ExtraModelBuilder.class);
			ProgressListener listener = event -> {
				if (log.isDebugEnabled())
					log.debug(event.getDisplayName());

				if (event instanceof TaskFinishEvent) {
					TaskFinishEvent fe = (TaskFinishEvent) event;
					String taskPath = fe.getDescriptor().getTaskPath();
					if (taskPath.startsWith(":module-") || taskPath.startsWith(":multiconf-")) {
						act.step(event.getDisplayName());
						log.info(event.getDisplayName());
					}
				} else if (event instanceof StatusEvent) {
					updateDownloadProgress(progress, (StatusEvent) event);
				} else {
					if (!progress.isEmpty()) {
						progress.values().forEach(ActivityManager::success);
						progress.clear();
					}
					// Other events report their name with " started" removed.
					act.progress(event.getDisplayName().replace(" started", ""));
				}
			};
			return builder.forTasks("resolve")
					.addProgressListener(listener)
					.get();
		} catch (GradleConnectionException e) {
			// Only Gradle-specific cause messages reach the user, and the failure is rethrown as
			// GradleResolverException after the activity is rejected.
			String filtered = filterExceptionMessage(e);
			act.reject(filtered);
			throw new GradleResolverException("Gradle operation failed", filtered, e);
		}
	}

	private void updateDownloadProgress(Map<String, ActivityManager> progress, StatusEvent status) {
		// Events with an unknown total (-1) or a unit other than bytes are ignored.
		if (status.getTotal() == -1 || !status.getUnit().equals("bytes")) {
			return;
		}
		ActivityManager interim = progress.computeIfAbsent(status.getDescriptor().getDisplayName(),
				key -> boot.notif().startProgress((int) status.getTotal(), status.getDescriptor().getDisplayName()));
		// Steps are counted in KiB and the text in MB: 5,242,880 of 10,485,760 bytes gives 5120 of
		// 10240 KiB and "5 of 10.00 MB Downloaded".
		final int current = (int) (status.getProgress() / 1024);
		final int total = (int) (status.getTotal() / 1024);
		interim.step(current, total, String.format("%d of %.2f MB Downloaded", current / 1024, total / 1024.));
	}

	private int createInputJson(Collection<DepMultiConf> multiConfs,
	                            Collection<DepVersionedModule> modules,
	                            Collection<VersionLock> locks,
	                            ReleaseType releaseType) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		// Multi-confs with no dependencies are left out of the file and of the returned count.
		List<Map<String, Object>> encodedMultiConfs = multiConfs.stream()
				.filter(p -> !p.getDependencies().isEmpty())
				.map(this::encodeMultiConf)
				.collect(Collectors.toList());
		List<Map<String, Object>> encodedModules = modules.stream()
				.map(this::encodeVersionedModule)
				.collect(Collectors.toList());
		// Each call overwrites input.json, so the file holds only the latest request.
		Path inputJson = gradleRoot.resolve("input.json");
		mapper.writeValue(inputJson.toFile(), Maps.mapify(
				"jarsDir", boot.opt.getPsrvJarCache().getAbsolutePath(),
				"ivyResolvedPath", boot.ivy.getIvyResolvedPath(),
				"nonLocalPaths", Arrays.asList("/.gradle/caches/", "fake-modules-ivy"),
				"repositories", encodeRepositories(releaseType),
				"multiconfs", encodedMultiConfs,
				"modules", encodedModules,
				"locks", locks == null ? Collections.emptyMap() : encodeLock(locks)));
		return encodedMultiConfs.size()+encodedModules.size();
	}

	private List<Map<String, Object>> encodeRepositories(ReleaseType releaseType) {
		if (log.isDebugEnabled()) {
			log.debug("Determining resolvers to use for resolution for release type %s", releaseType);
			log.debug("Active resolvers: %s", boot.getRepository().getIvyResolvers().getActiveResolvers());
		}
		// Only active resolvers compatible with the release type are used to build the Ivy
		// settings.
		List<IvyResolver> allowedResolvers = boot.getRepository().getIvyResolvers().getActiveResolvers()
				.stream()
				.filter(r -> r.isCompatible(releaseType))
				.collect(Collectors.toList());
		if (log.isDebugEnabled())
			log.debug("Final list: %s", allowedResolvers);

		DependencyResolver defaultResolver = boot.ivy.getIvySettings(allowedResolvers).getDefaultResolver();
		// The default resolver is cast to ChainResolver, so the settings must expose a chain. Its
		// members are encoded in chain order.
		ChainResolver chain = (ChainResolver) defaultResolver;
		List<Map<String, Object>> encodedResolvers = new ArrayList<>();
		Collection<DependencyResolver> resolvers = (Collection<DependencyResolver>) chain.getResolvers();
		for (DependencyResolver resolver :resolvers) {
			if (resolver instanceof IBiblioResolver) {
				IBiblioResolver ibiblio = (IBiblioResolver) resolver;
				encodedResolvers.add(Maps.mapify(
						"name", ibiblio.getName(),
						"type", "maven",
						"url", ibiblio.getRoot()));
			} else if (resolver instanceof URLResolver) {
				URLResolver ivyRep = (URLResolver) resolver;
				Map<String, Object> base = Maps.mapify("name", ivyRep.getName(), "type", "ivy");
				base.putAll(addPatterns(ivyRep));
				encodedResolvers.add(base);
			} else if (resolver instanceof FileSystemResolver) {
				FileSystemResolver ivyRep = (FileSystemResolver) resolver;
				Map<String, Object> base = Maps.mapify("name", ivyRep.getName(), "type", "ivy");
				base.putAll(addPatterns(ivyRep));
				encodedResolvers.add(base);
			} else {
				// Resolvers of any other kind are left out of input.json.
				log.warn("Unsupported resolver: " + resolver);
			}
		}
		return encodedResolvers;
	}

	/**
	 * Splits the first ivy and first artifact pattern into a shared base URL and token paths,
	 * cutting both at the index of the first '[' in the ivy pattern, so the two patterns must
	 * share the same prefix up to that point. Example: ivy "/srv/repo/[organisation]/ivy.xml" and
	 * artifact "/srv/repo/[organisation]/[artifact].jar" give url "/srv/repo/", ivy
	 * "[organisation]/ivy.xml" and artifact "[organisation]/[artifact].jar". Backslashes become
	 * '/' only in the token parts.
	 */
	private Map<String, Object> addPatterns(RepositoryResolver resolver) {
		String ivyPattern = resolver.getIvyPatterns().get(0);
		String artPattern = resolver.getArtifactPatterns().get(0);
        int patternIndex = ivyPattern.indexOf('[');
        String base = artPattern.substring(0, patternIndex);
        return Maps.mapify(
            "url", base,
            "artifact", artPattern.substring(patternIndex).replace('\\', '/'),
            "ivy", ivyPattern.substring(patternIndex).replace('\\', '/'));
	}

	private Map<String, Object> encodeMultiConf(DepMultiConf mc) {
		return Maps.mapify(
				"id", mc.getId(),
				"projectName", mc.getId(),
				"deps", mc.getDependencies());
	}

	private Map<String, Object> encodeVersionedModule(DepVersionedModule module) {
		Dependency dep = module.getDependency();
		return Maps.mapify(
				"id", module.getId(),
				"projectName", module.getProjectName(),
				"confs", module.getConfs(),
				"org", dep.getOrg(),
				"name", dep.getName(),
				"rev", dep.getRevision());
	}

	/**
	 * Groups locks by org. Jar-level locks fill a name-to-version map, and any other lock sets the
	 * org-wide rev, the last one winning, or null if there is none. Example: org "a" with a
	 * jar-level lock x=1 and an org-level lock at 2 becomes "a" -> {names: {x: 1}, rev: 2}.
	 */
	private Map<String, Object> encodeLock(Collection<VersionLock> locks) {
		Map<String, List<VersionLock>> byOrg = locks.stream().collect(Collectors.groupingBy(VersionLock::getOrg));
		Map<String, Object> res = new HashMap<>();
		byOrg.forEach((group, groupLock) -> {
			Map<String, String> jarLevel = new HashMap<>();
			String rev = null;
			for (VersionLock lock :groupLock) {
				if (lock.isJarLevel())
					jarLevel.put(lock.getName(), lock.getVersion());
				else
					rev = lock.getVersion();
			}
			res.put(group, Maps.mapify("names", jarLevel, "rev", rev));
		});
		return res;
	}

	private String filterExceptionMessage(Throwable origin) {
		StringBuilder message = new StringBuilder();
		Throwable t = origin;
		// Walks the cause chain starting below origin and logs every cause. It keeps the messages
		// of causes whose toString, which begins with the class name, falls in Gradle's internal
		// or artifacts packages.
		while (t != null && t.getCause() != null) {
			t = t.getCause();
			String desc = t.toString();
			log.error(desc);
			if (Stream.of("org.gradle.internal", "org.gradle.api.artifacts")
					.anyMatch(desc::startsWith)) {
				message.append(t.getMessage()).append('\n');
			}
		}
		// With no such cause, the message of the root cause from ExceptionUtils.getOriginalCause
		// is used instead.
		if (message.length() == 0) {
			t = ExceptionUtils.getOriginalCause(origin);
			message.append(t.getMessage());
		}
		return message.toString();
	}

	/**
	 * Extracts every file entry of the bundled zip under destDir, creating parent directories and
	 * overwriting existing files.
	 */
	private static void unzip(Path destDir) throws IOException {
		InputStream in = GradleResolver.class.getResourceAsStream("/lib/gradle-resolver.zip");
		if (in == null)
			throw new IllegalStateException("/lib/gradle-resolver.zip not found in jar");
		try (ZipInputStream zin = new ZipInputStream(in)) {
			// Each entry is piped from this non-closeable wrapper, while the zip stream itself is
			// closed by try-with-resources after the last entry.
			InputStream nc = FileUtil.nonCloseable(zin);
			for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
				if (!e.isDirectory()) {
					log.info("Download " + e.getName());
					Path localJar = destDir.resolve(Paths.get(e.getName()));
					Files.createDirectories(localJar.getParent());
					Utils.pipe(nc, new FileOutputStream(localJar.toFile()), true);
				}
			}
		}
	}

	/**
	 * Opens a Tooling API connection to the project in root; callers close it with
	 * try-with-resources.
	 */
	private ProjectConnection gradleConnect(Path root) {
		GradleConnector connector = GradleConnector.newConnector();
		connector.forProjectDirectory(root.toFile());
		return connector.connect();
	}

	/**
	 * Shared by the info query and the resolve run. It pins Gradle's Java home to the running JVM
	 * unless custom runtimes are allowed, passes a configured Gradle user home with -g, and adds
	 * --offline in offline mode.
	 */
	private <T> ModelBuilder<T> getBuilder(ProjectConnection connection, Class<T> modelClass) {
		ModelBuilder<T> builder = connection.model(modelClass);
		List<String> args = new ArrayList<>();
		if (!PsrvSysProps.allowCustomGradleJavaRuntime()) {
			args.add("-Dorg.gradle.java.home=" + System.getProperty("java.home"));
		}

		String gradleHome = PsrvSysProps.getGradleHome();
		if (gradleHome != null) {
			args.add("-g");
			args.add(gradleHome);
		}

		if (boot.opt.isOfflineMode())
			args.add("--offline");
		return builder.withArguments(args);
	}
}
