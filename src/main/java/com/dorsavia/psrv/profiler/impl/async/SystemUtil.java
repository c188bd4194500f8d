/*
 * Runs an external command on a new thread of its own, in a working directory that is created
 * first if missing. The Promise resolves with the command's standard output once the process
 * exits.
 */
package com.dorsavia.psrv.profiler.impl.async;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

class SystemUtil {

	private static final Log log = Logging.get(SystemUtil.class);

	public static Promise<String> system(Path wd, String... args) {
		return system(wd, Arrays.asList(args));
	}

	public static Promise<String> system(Path wd, List<String> args) {
		return Promise.applyAsync(r -> new Thread(r, "SystemUtil").start(), () -> {
			wd.toFile().mkdirs();
			log.info("Executing %s in %s", args, wd);
			Process ps = new ProcessBuilder(args).directory(wd.toFile()).start();
			int status = ps.waitFor();
			String output = new String(Files.readFully(ps.getInputStream()));
			// A nonzero exit status fails the Promise, with the command's standard error text as
			// the exception message.
			if (status != 0) {
				String error = new String(Files.readFully(ps.getErrorStream()));
				log.error("Command failed. Error=[%s]", error);
				throw new RuntimeException(error);
			}
			return output;
		});
	}
}
