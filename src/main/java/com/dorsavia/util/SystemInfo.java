/*
 * Builds a multi-line report about the running machine and JVM and writes it to a log at info
 * level. info appends, in this order, the platform, processor count and architecture, OS, JVM
 * vendor and version, default charset and time zone, an optional Linux section, and the JVM input
 * arguments. The Linux section reads files under /proc and /sys through contents and runs uname
 * through exec. Both helpers turn any failure into null, logged only at debug, so missing data
 * drops a line and the report still completes.
 */
package com.dorsavia.util;

import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.platforms.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dump information about the system and platform.
 * 
 */
public class SystemInfo {

	private static final Log log = Logging.get(SystemInfo.class);

	public void log(boolean detailled) {
		log(log, detailled);
	}

	public void log(Log log, boolean detailled) {
		log.info(info(detailled));

		// Warn about JVMs older than 1.7
		String spec = sp("java.vm.specification.version");
		// The version check compares strings, not numbers: "1.6" sorts before "1.7" and triggers
		// the warning, while "11" sorts after it because '1' ranks above '.', so newer versions
		// stay silent. A missing property skips the check.
		if (spec != null && spec.compareTo("1.7") < 0) {
			log.warn("Using JVM older than 1.7 (%s): it is no longer supported by Oracle and some features won't be available (binlog, ...).",
					sp("java.version"));
		}
	}

	private final String sp(String prop) {
		return System.getProperty(prop);
	}

	private final String env(String prop) {
		return System.getenv(prop);
	}

	public String os() {
		StringBuilder b = new StringBuilder(128);
		return appendOS(b).toString();
	}

	public String jvm() {
		StringBuilder b = new StringBuilder(128);
		return appendJVM(b).toString();
	}

	public String arch() {
		return sp("os.arch");
	}

	/** Return TRUE if this is a linux system */
	public boolean isLinux() {
		String os = sp("os.name");
		if (os == null) {
			return false;
		}
		// Matches the whole os.name case-insensitively, so any name starting with linux counts.
		return Pattern.matches("^(?i)linux.*", os);
	}

	private StringBuilder appendArch(StringBuilder b) {
		return b.append(Runtime.getRuntime().availableProcessors()).append(" ")
				.append(arch()).append(" processors.");
	}

	private StringBuilder appendOS(StringBuilder b) {
		return b.append(sp("os.name")).append(' ').append(sp("os.version"));
	}

	private StringBuilder appendJVM(StringBuilder b) {
		return b.append(sp("java.vendor")).append(' ').append(sp("java.version"));
	}

	private StringBuilder appendConf(StringBuilder b) {
		return b.append("charset=")
				.append(Charset.defaultCharset().displayName())
				.append(", timezone=").append(TimeZone.getDefault().getID());
	}

	/** Build info string */
	private String info(boolean detailled) {
		// Each section line starts with " . " and ends with a newline; the argument list is
		// appended last with no trailing newline.
		StringBuilder b = new StringBuilder(1024);
		b.append("Dumping system information:\n");
		b.append("Platform: ").append(Platform.CURRENT).append("\n");
		appendArch(b.append(" . Arch:   ")).append("\n");
		appendOS(b.append(" . System: ")).append("\n");
		appendJVM(b.append(" . JVM:    ")).append("\n");
		appendConf(b.append(" . Conf:   ")).append("\n");

		// Linux specific
		if (detailled && isLinux()) {
			// Only reached for a detailed report on Linux, since it reads Linux-only paths and
			// runs uname.
			appendLinuxInfo(b);
		}

		// finally dump JVM args
		appendJVMArgs(b.append("JVM arguments:"));
		return b.toString();
	}

	/**
	 * Returns the whole file decoded as US-ASCII and trimmed, or null if the file is missing or
	 * any Throwable occurs while reading.
	 */
	private String contents(String filename) {
		File f = new File(filename);
		if (!f.exists()) {
			if (log.isDebugEnabled())
				log.debug("File %s does not exists on this machine.", filename);
			return null;
		}
		try (FileInputStream is = new FileInputStream(f)) {
			return new String(Files.readFully(is), "US-ASCII").trim();
		} catch (Throwable t) {
			if (log.isDebugEnabled())
				log.debug("Cannot read %s: %s", filename, t);
			return null;
		}
	}

	/**
	 * Returns standard output only when the exit status is 0, untrimmed; any other status or
	 * Throwable gives null.
	 */
	private String exec(String... cmdarray) {
		try {
			Process p = Runtime.getRuntime().exec(cmdarray);
			p.waitFor();

			String data = new String(Files.readFully(p.getInputStream()));
			if (p.exitValue() == 0) {
				return data;
			}

			if (log.isDebugEnabled())
				log.debug("Command %s failed with status %d and output:\n%s",
						Arrays.toString(cmdarray), p.exitValue(), data);
			return null;
		} catch (Throwable t) {
			if (log.isDebugEnabled())
				log.debug("Command %s failed: %s", Arrays.toString(cmdarray),
						t.getMessage());
			return null;
		}
	}

	private static final Pattern CPU_MODEL = Pattern.compile(
			"^model name\\s+:\\s+(.*)\\s*$", Pattern.MULTILINE);

	/**
	 * Counts occurrences of each model name, keeping first-seen order through the LinkedHashMap,
	 * and formats each as count then name. For example, eight matching lines of one model give a
	 * single entry "8 " followed by that model. Text with no model name lines gives an empty
	 * array.
	 */
	private String[] cpus(String cpuInfo) {
		Map<String, Integer> models = new LinkedHashMap<String, Integer>();
		Matcher m = CPU_MODEL.matcher(cpuInfo);
		while (m.find()) {
			String model = m.group(1);
			Integer i = models.get(model);
			if (i == null) {
				i = 1;
			} else {
				i = i + 1;
			}
			models.put(model, i);
		}
		String[] res = new String[models.size()];
		int i = 0;
		for (Map.Entry<String, Integer> entry : models.entrySet()) {
			res[i++] = String.format("%d %s", entry.getValue(), entry.getKey());
		}
		return res;
	}

	/** Specific information that can be gathered on linux */
	private void appendLinuxInfo(StringBuilder b) {
		b.append("Specific:\n");

		String uname = exec("uname", "-a");
		if (uname != null) {
			b.append(" . uname:  ").append(uname);
		}

		String cpuInfo = contents("/proc/cpuinfo");
		if (cpuInfo != null) {
			// A String[] selects the String... overload of join, so entries are separated by ", ".
			// An empty array gives an empty CPU line.
			b.append(" . CPU:    ").append(StringUtils.join(", ", cpus(cpuInfo)))
					.append("\n");
		}

		String product = contents("/sys/class/dmi/id/product_name");
		String vendor = contents("/sys/class/dmi/id/sys_vendor");
		// Written when either DMI file was read, vendor first, with each missing part left out.
		if (product != null || vendor != null) {
			b.append(" . machine: ");
			if (vendor != null) {
				b.append(vendor).append(" ");
			}
			if (product != null) {
				b.append(product);
			}
			b.append("\n");
		}

		String idleDriver = contents("/sys/devices/system/cpu/cpuidle/current_driver");
		if (idleDriver != null) {
			b.append(" . idle driver: ").append(idleDriver).append("\n");
		}
	}

	/**
	 * Append the JVM input arguments to a string Builder.
	 * 
	 * @param builder
	 *            the string Builder to update
	 */
	private void appendJVMArgs(StringBuilder builder) {
		// Arguments go on the "JVM arguments:" line, each preceded by a space. A failed bean query
		// or an empty list leaves the bare header.
		List<String> arguments;
		try {
			RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
			arguments = runtimeMxBean.getInputArguments();
		} catch (Throwable t) {
			log.debug(t, "Could not fetch JVM arguments: %s", t);
			return;
		}
		if (arguments == null || arguments.size() <= 0) {
			return;
		}
		for (String arg : arguments) {
			builder.append(' ').append(arg);
		}
	}

	public static void main(String[] args) {
		new SystemInfo().log(true);
	}

}
