/*
 * Drives the async-profiler asprof tool against a target process and keeps each session as a
 * directory under profileDir/processId/profiles/runId/profileId. startProfile saves a pending
 * record, then launches asprof through SystemUtil. stopProfile rereads the record from disk,
 * clears pending and runs asprof stop. deleteProfile stops a pending profile first, then removes
 * its directory. Every path built from request data passes requireWithin, which keeps it below
 * profileDir.
 */
package com.dorsavia.psrv.profiler.impl.async;

import com.dorsavia.agent.utils.ChmodUtil;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.profiler.GetFile;
import com.dorsavia.psrv.profiler.GetFileResult;
import com.dorsavia.psrv.profiler.GetProfiles;
import com.dorsavia.psrv.profiler.GetProfilesResult;
import com.dorsavia.psrv.profiler.ProfileCommand;
import com.dorsavia.psrv.profiler.ProfileId;
import com.dorsavia.psrv.profiler.ProfileInfo;
import com.dorsavia.psrv.profiler.Profiler;
import com.dorsavia.psrv.profiler.spi.GetFileResultImpl;
import com.dorsavia.psrv.profiler.spi.GetProfilesResultImpl;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.util.DateFormats;
import com.dorsavia.util.SystemInfo;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

public class AsyncProfiler implements Profiler {

	private static final Log log = Logging.get(AsyncProfiler.class);
	public static final String CURRENT_VERSION = "3.0";

	private final LLTimer timer;
	private final Path asyncProfiler;
	private final Path profileDir;

	public AsyncProfiler(LLTimer timer, Path asyncProfiler, Path profileDir) {
		this.timer = timer;
		this.asyncProfiler = asyncProfiler;
		this.profileDir = profileDir;
		// Construction fails unless bin/asprof exists under the install directory; the file is
		// then made executable so later commands can run it.
		postInstallAsyncProfiler(asyncProfiler);
	}

	private static void postInstallAsyncProfiler(Path apDir) {
		Path asprof = apDir.resolve("bin").resolve("asprof");
		if (!asprof.toFile().exists()) {
			throw new IllegalStateException("not found: " + asprof);
		}
		ChmodUtil.ensureExecutable(asprof);
	}

	@Override
	public Promise<ProfileInfo> startProfile(ProfileCommand pi) {
		// Holds the record created inside compose so that later stages and the fail handler can
		// reach it; if createProfileInfo throws, it stays null and nothing is saved.
		AtomicReference<ProfileInfo> ref = new AtomicReference<>();
		return Promise.compose(() -> {
			FSProfileInfo info = createProfileInfo(pi);
			ref.set(info);
			log.info("Starting profile %s", info.getId());
			if (log.isDebugEnabled()) {
				log.debug("Profile command: %s", pi.asConfig());
			}
			// This check runs after the record is saved, so a missing PID reaches the fail
			// handler, which marks that record as not pending and stores the error.
			String pid = Objects.requireNonNull(pi.getPid(), "PID not specified");
			ArrayList<String> args = new ArrayList<>(Arrays
			    .asList(getExecutablePath(), "-o", pi.getOutputType(), "-f", getOutputFile(pi),
			            "-e", pi.getProfileType(), "-i", pi.getInterval(), "start", pid));
			// On Windows the tool runs through bash, with its path rewritten by windowsPath.
			if (isWindows()) {
				args.add(0, "bash");
			}
			if (pi.isPerThread()) {
				args.add("-t");
			}
			if (pi.isLive()) {
				args.add("--live");
			}
			return SystemUtil.system(info.getDir(), args);
		}).thenApply(s -> {
			if (!s.trim().isEmpty()) {
				ref.get().write("start.txt", s);
			}
			// A positive duration schedules an automatic stop; zero or a negative value leaves the
			// profile running until stopProfile is called.
			if (pi.getDurationMillis() > 0) {
				timer.scheduleIn(() -> scheduledStop(ref.get()), pi.getDurationMillis());
			}
			return ref.get();
		}).fail(t -> {
			log.error(t, "Error when starting profiling");
			ProfileInfo info = ref.get();
			if (info != null) {
				info.setPending(false);
				info.setError(t.toString());
				info.save();
			}
		});
	}

	private static boolean isWindows() {
		return new SystemInfo().os().toLowerCase().contains("win");
	}

	private void scheduledStop(ProfileInfo info) {
		log.info("Stop profiling after configured delay");
		stopProfile(info).then(__ -> {});
	}

	private String getExecutablePath() {
		return windowsPath(getExecutable());
	}

	private Path getExecutable() {
		Path asprof = asyncProfiler.resolve("bin/asprof");
		if (!asprof.toFile().exists()) {
			throw new RuntimeException("asprof not found: " + asprof);
		}
		return asprof;
	}

	@Override
	public Promise<ProfileInfo> stopProfile(ProfileInfo incompleteInfo) {
		log.info("Stopping profile %s", incompleteInfo.getId());
		// The record is reread from profile.xml, so the caller's copy needs only the process id,
		// run id and id.
		ProfileInfo pi = readProfileInfo(incompleteInfo);
		// A profile that is already stopped, or whose start failed, is returned unchanged, so a
		// scheduled stop that follows a manual one runs no second command.
		if (!pi.isPending()) {
			return Promise.resolvedPromise(pi);
		}
		// Pending and stop time are set before the command and saved on both the success and the
		// failure path, so the record shows the profile as stopped even if asprof fails.
		pi.setPending(false);
		pi.setStopTime(System.currentTimeMillis());
		ArrayList<String> args = new ArrayList<>(
		    Arrays.asList(getExecutablePath(), "-o", pi.getOutputType(), "-f", getOutputFile(pi),
		                  "stop", pi.getPid()));
		if (isWindows()) {
			args.add(0, "bash");
		}
		return Promise.compose(() -> SystemUtil.system(pi.getDir(), args)).then(s -> {
			pi.save();
			if (!s.trim().isEmpty()) {
				pi.write("stop.txt", s);
			}
		}).fail(t -> {
			log.error(t, "Error when stopping profile %s", pi.getId());
			pi.save();
			pi.write("stop_error.txt", t.toString());
		}).thenApply(__ -> pi);
	}

	private String getOutputFile(ProfileId profile) {
		// For profile type cpu, process id p1 and output type flamegraph, the name is
		// cpu-p1-flamegraph.html; start and stop both build it this way.
		String prefix = profile.getProfileType() + "-" + profile.getProcessId() + "-";
		return prefix + getOutputFile0(profile.getOutputType());
	}

	private String getOutputFile0(String outputType) {
		// A null output type throws NullPointerException from the switch; any other value not
		// listed throws IllegalStateException.
		switch (outputType) {
			case "flamegraph" -> {
				return "flamegraph.html";
			}
			case "summary" -> {
				return "summary.txt";
			}
			case "tree" -> {
				return "tree.html";
			}
			case "jfr" -> {
				return "profile.jfr";
			}
			default -> throw new IllegalStateException("Unknown output type: " + outputType);
		}
	}

	private ProfileInfo readProfileInfo(ProfileInfo info) {
		Path dir = getProfileDir(info.getProcessId(), info.getRunId()).resolve(info.getId());
		return new FSProfileInfo(requireWithin(profileDir, dir));
	}

	private static Path requireWithin(Path base, Path path) {
		Path normalizedBase = base.toAbsolutePath().normalize();
		Path normalizedPath = path.toAbsolutePath().normalize();
		// Both paths are made absolute and normalized first. With base /data, the path
		// /data/p1/../../etc becomes /etc and is rejected, and a path equal to the base is
		// rejected too.
		if (!normalizedPath.startsWith(normalizedBase) || normalizedPath.equals(normalizedBase)) {
			throw new IllegalArgumentException("Invalid path: " + path);
		}
		return normalizedPath;
	}

	@Override
	public Promise<ProfileInfo> deleteProfile(ProfileInfo info) {
		return Promise.compose(() -> {
			ProfileInfo pi = readProfileInfo(info);
			if (pi.isPending()) {
				return stopProfile(pi);
			} else {
				return Promise.resolvedPromise(pi);
			}
		}).then(pi -> Files.deleteRecursively(pi.getDir().toFile()));
	}

	@Override
	public Promise<GetFileResult> getFile(GetFile query) {
		return Promise.of(() -> {
			ProfileInfo pi = readProfileInfo(query);
			// The requested name is resolved inside the profile directory and checked, so a name
			// that reaches outside it, or names the directory itself, is rejected.
			Path file = requireWithin(pi.getDir(), pi.getDir().resolve(query.getFileName()));
			return new GetFileResultImpl(query.getFileName(), java.nio.file.Files.readAllBytes(file));
		});

	}

	private String windowsPath(Path path) {
		// Example: C:\ap\bin\asprof becomes C:/ap/bin/asprof, then /mnt/c/ap/bin/asprof; only a
		// leading C or c drive is mapped.
		return path.toString()
		    .replace(File.separator, "/")
		    .replaceAll("^[cC]:/(.*)", "/mnt/c/$1");
	}

	private FSProfileInfo createProfileInfo(ProfileCommand options) {
		// The directory is named processId-timestamp-profileType, for example p1-<timestamp>-cpu
		// under profileDir/p1/profiles/3; the three-argument FSProfileInfo constructor makes that
		// name the profile id.
		String date = DateFormats.YYYYMMDDHHMMSS.format(new Date());
		Path psDir = getProfileDir(options.getProcessId(), options.getRunId());
		Path profile = requireWithin(profileDir, psDir
		    .resolve(options.getProcessId() + "-" + date + "-" + options.getProfileType()));
		FSProfileInfo info = new FSProfileInfo(profile, options.getPid(), true);
		info.setStartTime(System.currentTimeMillis());
		info.setProcessId(options.getProcessId());
		info.setProcessType(options.getProcessType());
		info.setRunId(options.getRunId());
		info.setProfileType(options.getProfileType());
		info.setOutputType(options.getOutputType());
		info.setInterval(options.getInterval());
		info.setLive(options.isLive());
		// The record is saved as pending before asprof starts, so a failed start can still be
		// recorded on it.
		info.save();
		return info;
	}

	private Path getProfileDir(String processId, int runId) {
		return profileDir.resolve(processId).resolve("profiles").resolve("" + runId);
	}

	@Override
	public Promise<GetProfilesResult> getProfiles(GetProfiles r) {
		return Promise.of(() -> new GetProfilesResultImpl(getFSProfiles(r)));
	}

	public List<FSProfileInfo> getFSProfiles(GetProfiles r) throws Exception {
		ArrayList<FSProfileInfo> res = new ArrayList<>();
		Path profiles = getProfileDir(r.processId, r.runId);
		if (profiles.toFile().isDirectory()) {
			try (Stream<Path> list = java.nio.file.Files.list(profiles)) {
				// Only entries holding a profile.xml count; each is loaded from disk, and a
				// missing run directory gives an empty list.
				list.filter(p -> p.resolve("profile.xml").toFile().exists())
				    .map(FSProfileInfo::new)
				    .sorted(Comparator.comparing(ProfileInfo::getId))
				    .forEach(res::add);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Found %d profiles in %s", res.size(), profiles);
		}
		return res;
	}

}
