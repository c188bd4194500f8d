package com.dorsavia.io;

import com.dorsavia.PI;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Coerce;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Facility class that performs various operations on files.
 * 
 */
public class Files {

	protected static final Log log = Logging.deferred(Files.class);

	private Files() {
	}

	/**
	 * Reads in to end of stream but does not close it; the caller still owns it.
	 */
	public static final byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		pipe(in, bout);
		return bout.toByteArray();
	}

	/**
	 * Utility method that opens an input stream based on the given path. If path is a valid URL,
	 * then the file is opened via it. If the file is a valid file, then the file is opened via the
	 * FileInputStream. Otherwise, this method will attempt to open the file as a resource via
	 * <code>Files.class.getResourceAsStream("/"+path)</code>. If none of these above work, then a
	 * FileNotFoundException is thrown.
	 * 
	 * @throws FileNotFoundException if no file exists with the given name.
	 */
	public static final InputStream open(String path) throws FileNotFoundException {
		if (path == null)
			throw new NullPointerException();
		// Decided on the caller's path, so a .gz suffix applies to URLs, files and resources
		// alike.
		boolean gzip = path.endsWith(".gz");

		InputStream in = null;
		try {
			// URLs are tried first. If opening one fails, that is reported as not found, with no
			// fallback to files or resources.
			if (isURL(path))
				in = new URL(path).openStream();
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}

		try {
			// A missing file is not an error yet; the lookup falls through to the classpath.
			if (in == null)
				in = new FileInputStream(path);
		} catch (FileNotFoundException e) {
		}

		if (in == null) {
			// Without a leading slash, getResourceAsStream would resolve relative to this class's
			// package.
			if (!path.startsWith("/"))
				path = "/" + path;
			in = Files.class.getResourceAsStream(path);
		}

		if (in == null)
			throw new FileNotFoundException("File or resource not found: '" + path + "'");

		// Building GZIPInputStream reads the header, so a '.gz' that is not gzip fails here with
		// an unchecked exception.
		try {
			return gzip ? gunzip(in) : in;
		} catch (IOException e) {
			throw ExceptionUtils.asRuntime(e);
		}
	}

	/** Reads in as gzip. Building GZIPInputStream reads the header; when that fails, in is closed. */
	public static final InputStream gunzip(InputStream in) throws IOException {
		try {
			return new GZIPInputStream(in);
		} catch (IOException e) {
			try {
				in.close();
			} catch (IOException e2) {
				e.addSuppressed(e2);
			}
			throw e;
		}
	}

	public static boolean isURL(String path) {
		return path.startsWith("http:") || path.startsWith("https:") || path.startsWith("ftp:") || path.startsWith("file:");
	}

	/** Returns the first valid file from a list of files or null if none is found. */
	public static final String findFirst(String... paths) {
		for (String p : paths)
			if (new File(p).exists())
				return p;
		return null;
	}

	public static final InputStream open(File file) throws FileNotFoundException, IOException {
		if (file.getName().endsWith(".gz"))
			return gunzip(new FileInputStream(file));
		else
			return new FileInputStream(file);
	}

	public static final byte[] load(String path) throws FileNotFoundException, IOException {
		try (InputStream in = open(path)) {
			return readFully(in);
		}
	}

	/**
	 * Moves an existing file to the first free path.N (N from 1) and returns that new file.
	 * Example: with log and log.1 present, log becomes log.2 and log.2 is returned.
	 */
	public static File rollFile(String path) {
		File f = new File(path);
		int count = 0;
		if (!f.exists())
			return f;
		else {
			while (f.exists())
				f = new File(path + "." + (++count));
			if (!new File(path).renameTo(f))
				log.error("Could not rename file \"" + new File(path).getAbsolutePath() + "\" to \"" + f.getAbsolutePath() + "\"!");
			return f;
		}
	}

	/** Rolls up a file, keeping up to <code>limit</code> rolled files. */
	public static File rollFile(String path, int limit) {
		return rollFile0(path, 0, limit);
	}

	/**
	 * Shifts path.k to path.(k+1) and returns the freed file at this level. At limit 0 the file
	 * there is deleted instead. Example: limit 2, log and log.1 present: log.1 becomes log.2, log
	 * becomes log.1, and log is returned. A negative limit never reaches 0, so nothing is deleted.
	 */
	private static File rollFile0(String mainPath, int current, int limit) {
		String path = (current == 0) ? mainPath : (mainPath + '.' + current);
		File f = new File(path);
		if (!f.exists())
			return f;
		if (limit == 0) {
			if (!f.delete())
				log.error("Could not delete file '%s'.", f.getAbsolutePath());
			return f;
		}

		// The deepest shift runs first, so each rename targets a path that is already free.
		File old = rollFile0(mainPath, current + 1, (limit < 0) ? limit : limit - 1);
		if (!new File(path).renameTo(old))
			log.error("Could not rename file \"%s\" to \"%s\"!", f.getAbsolutePath(), old);
		return f;
	}

	/**
	 * Renames the file to path.<timestamp>.bak, adding .N on a clash. It returns the original, now
	 * free, path.
	 */
	public static File rollDate(File file) {
		if (!file.exists())
			return file;
		String path = file.getAbsolutePath();
		File backup;
		try {
			int count = 1;
			String dat = Coerce.YYYYMMDDHHMMSS.format(new Date());
			backup = new File(path + "." + dat + ".bak");
			while (backup.exists())
				backup = new File(path + "." + dat + ".bak." + count++);
		} catch (Exception ex) {
			throw ExceptionUtils.asRuntime(ex);
		}
		if (!file.renameTo(backup))
			log.error("Could not rename file \"" + path + "\" to \"" + backup.getAbsolutePath() + "\"!");
		return file;
	}

	public static final File createTempFile(String contents, boolean deleteOnExit, String prefix, String suffix) throws IOException {
		File f = File.createTempFile(prefix, suffix);
		if (deleteOnExit)
			f.deleteOnExit();
		// Encoded with the platform default charset.
		store(f, contents.getBytes());
		return f;
	}

	public static File createTempDir(String prefix, String suffix) throws IOException {
		File dirNoPrefix = createTempDir(prefix);
		String newName = dirNoPrefix.getName() + suffix;
		// The directory is created with the prefix only, then renamed to append the suffix.
		return java.nio.file.Files.move(dirNoPrefix.toPath(), dirNoPrefix.getParentFile().toPath().resolve(newName)).toFile();
	}

	public static File createTempDir(String prefix) throws IOException {
		return java.nio.file.Files.createTempDirectory(prefix).toFile();
	}

	public static void store(File file, byte[] contents) throws IOException {
		createEnclosingDir(file);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(contents);
		}
	}

	/**
	 * Creates the specified directory, if not already created. If {@link File#mkdirs()} returns
	 * false but the dir still exists, then this method will not throw an exception (to handle
	 * processes trying to create dir at exact same time).
	 **/
	public static final File mkdirs(File dir) {
		if (dir == null)
			throw new IllegalArgumentException("Null directory specified");
		// Every segment of the absolute path is checked, including parents that already exist.
		checkPath(dir.getAbsolutePath());
		if (dir.exists()) {
			if (!dir.isDirectory())
				throw new IllegalArgumentException("File '" + dir + "' is not a directory.");
		} else if (!dir.mkdirs() && !dir.isDirectory()) {
			throw new IllegalArgumentException("Couldn't create dir '" + dir + "'");
		}
		return dir;
	}

	public static String checkPath(String path) {
		// The separator is escaped so that '\' forms a valid regex on Windows. A leading drive
		// such as 'C:' is exempt from the ':' rule.
		String split[] = path.split("\\" + File.separator);
		if (split[0].matches("\\w:"))
			split[0] = "ignore";
		for (String file : split)
			checkFile(file, path);
		return path;
	}

	private static final PI FILES_FORBIDDEN_CHARS = new PI("files.forbiddenChars", "/\\$%:*?!|'\"");
	private static final char[] FORBIDDEN_CHARS = FILES_FORBIDDEN_CHARS.getString().toCharArray();
	/**
	 * Matches whole segments only, ignoring case: 'CON' and 'com1' are rejected, 'console' is not.
	 */
	private static final Pattern FORBIDDEN_FILES = Pattern.compile("(con|com\\d|lpt\\d|aux|prn|nul)", Pattern.CASE_INSENSITIVE);

	private static void checkFile(String file, String path) {
		for (char c : FORBIDDEN_CHARS)
			if (file.indexOf(c) != -1)
				throw new IllegalArgumentException("Illegal character '" + c + "' found in path: " + path);
		Matcher mat = FORBIDDEN_FILES.matcher(file);
		if (mat.matches())
			throw new IllegalArgumentException("Illegal path: '" + path + "' contains '" + mat.group(1) + "'");
	}

	/** Replaces some characters that are unsafe in file names (/ \ $ % : * ? ! | ' ") by the "-" character. */
	public static String safeFile(String file) {
		return safeFile(file, "-");
	}

	/** Replaces some characters that are unsafe in file names (/ \ $ % : * ? ! | ' ") by the given replacement. */
	public static String safeFile(String file, String replacement) {
		if (file == null)
			return null;
		else
			return file.replaceAll("[/\\\\$%:\\*\\?!\\|'\"]", replacement);
	}

	public static final File createEnclosingDir(File file) {
		if (file.getParentFile() != null)
			mkdirs(file.getParentFile());
		return file;
	}

	public static void deleteRecursively(File file) throws IOException {
		if (!file.exists())
			return;
		if (file.isDirectory())
			for (File f : file.listFiles())
				deleteRecursively(f);
		// A concurrent delete is tolerated; failure counts only if the file still exists.
		if (!file.delete() && file.exists())
			throw new IOException("Couldn't delete file '" + file.getAbsolutePath() + "'");
	}

	public static final boolean isOld(File file) {
		return isOlderThan(TimeUtils.today(), file);
	}

	public static final boolean isOld(File file, String tz) {
		return isOlderThan(TimeUtils.today(tz), file);
	}

	public static boolean isOlderThan(Date date, File file) {
		return isOlderThan(date.getTime(), file);
	}

	public static boolean isOlderThan(final long date, final File file) {
		// A missing file has lastModified 0, so it counts as older than any positive date.
		return file.lastModified() < date;
	}

	public static void copy(File source, File dest) throws FileNotFoundException, IOException {
		// If dest is an existing directory, the file is copied into it under the source's name. An
		// existing file is overwritten.
		if (dest.exists()) {
			if (dest.isDirectory())
				dest = new File(dest, source.getName());
			// overwrite existing file if it is a file
		}
		else {
			File parent = dest.getParentFile();
			if (parent != null && !parent.exists())
				throw new FileNotFoundException("Directory does not exist : " + parent);
		}
		try (FileInputStream io = new FileInputStream(source);
				FileOutputStream fout = new FileOutputStream(dest)) {
			int len;
			byte buf[] = new byte[1024 * 64]; // use 64KB buffer
			while (true) {
				try {
					len = io.read(buf, 0, buf.length);
					if (len <= 0)
						break;
					fout.write(buf, 0, len);
				} catch (EOFException ex2) {
				} catch (IOException ex2) {
					throw ex2;
				}
			}
		}
	}

	/**
	 * Copies the content of a source directory to a new destination. Not allowed if destination
	 * already exists.
	 * 
	 * @param ignoreRegex optional regex (may be null) specifying files (and subdirs) to exclude.
	 */
	public static void copyTree(File src, File dst, String ignoreRegex) throws IOException {
		if (!src.isDirectory())
			throw new IllegalArgumentException("Source not a directory: " + src);
		if (dst.exists())
			throw new IllegalArgumentException("Destination already exists: " + dst);
		Pattern pat = (ignoreRegex != null) ? Pattern.compile(ignoreRegex) : null;
		copyTree0(src, dst, pat);
	}

	// internal use only
	private static void copyTree0(File src, File dst, Pattern pat) throws IOException {
		mkdirs(dst);
		for (File f : src.listFiles()) {
			// The pattern must match the whole name. An excluded directory is skipped with all of
			// its contents.
			if (pat != null && pat.matcher(f.getName()).matches())
				continue;
			if (f.isDirectory())
				copyTree0(f, new File(dst, f.getName()), pat);
			else
				copy(f, dst);
		}
	}

	/** Ensures that its input parameter dir exists and it is a writable directory. */
	public static File prepareWritableDir(File dir) throws IOException {
		// Parents are made first, so a single mkdir is enough for dir itself.
		createEnclosingDir(dir);
		if (!dir.exists())
			if (dir.mkdir() == false)
				throw new IOException("Could not create dir: " + dir.getAbsolutePath());
		if (!dir.isDirectory())
			throw new IOException("Not a directory: " + dir.getAbsolutePath());
		if (!dir.canWrite())
			throw new IOException("Dir not writable: " + dir.getAbsolutePath());
		return dir;
	}

	public static void pipe(InputStream in, OutputStream out) throws IOException {
		pipe(in, out, true);
	}

	public static void pipe(InputStream in, OutputStream out, boolean closeOutput) throws IOException {
		// One flag controls both the flush and the close of out.
		pipe(in, out, 1024 * 64, closeOutput, closeOutput);
	}

	public static void pipe(InputStream in, OutputStream out, int bufferSize, boolean closeOutput, boolean flushOutput) throws IOException {
		byte buf[] = new byte[bufferSize];
		int len;
		try {
			// EOFException is treated as a normal end. in is never closed here; out is flushed and
			// closed even when reading fails.
			while ((len = in.read(buf)) >= 0) {
				out.write(buf, 0, len);
			}
		} catch (EOFException e) {
		} finally {
			if (flushOutput)
				out.flush();
			if (closeOutput)
				out.close();
		}
	}

    /** returns the relative path of file rooted under provided dir. */
    public static String getRelativePath(File file, File dir) {
        // The separator is appended so that a sibling such as /data2 is not taken to be under
        // /data. Example: dir /a/b, file /a/b/c/d gives "c/d".
        String f = file.getAbsolutePath(), d = dir.getAbsolutePath() + File.separator;
        if (!f.startsWith(d))
            throw new IllegalArgumentException("File " + file + " not under dir " + dir);
        return f.substring(d.length());
    }

}
