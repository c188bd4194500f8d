package com.dorsavia.util.platforms;

import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.units.SizeUnit;
import com.dorsavia.util.ClasspathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Helper class to load native libraries.
 * 
 * <p>This class is a kind of abstraction of the {@link System#loadLibrary(String)} method, coupled with a loader for the required resources.
 * As libs are generally obtained from a classloader, this class add the ability to load them
 * using an abstract resource path, and an optional classloader if the lib does not come from the lib classloader.</p>
 * 
 * <p>Native libs are copied into a temporary directory, which is deleted on exit.</p>
 */
public class LibLoader {
	private static final Log log = Logging.get(LibLoader.class);

	
	private final Platform platform = Platform.CURRENT;
	private final String resourcePath;
	private final ClassLoader loader;
	
	private final File tempDir;
	

	/**
	 * Create a native libs loader, for libs located in lib dir, using this class' classloader.
	 * 
	 * @param path root path for libs (e.g. "private", lib path will be private/linux_x86-64/libmodel.so)
	 */
	public LibLoader(String path) throws Exception {
		this(path, LibLoader.class.getClassLoader());
	}
	
	
	/**
	 * Create a native libs loader, for libs located in lib dir.
	 * 
	 * @param path root path for libs (e.g. "private", lib path will be private/linux_x86-64/libmodel.so)
	 * @param loader class loader
	 */
	public LibLoader(String path, final ClassLoader loader) throws Exception {
		// For example "private" on 64-bit Linux gives "private/linux_x86-64/".
		this.resourcePath = path + '/' + platform.getKey() + '/';
		this.loader = loader;
		// deleteOnExit removes a directory only if it is empty. Hooks run in reverse registration
		// order, so registering the directory first lets the files registered later by
		// copyToTempFile be removed before it.
		this.tempDir = Files.createTempDir("LibLoader-legacy-");
		this.tempDir.deleteOnExit();
		// A missing resource directory is only logged at debug, so construction still succeeds;
		// any other IOException from listing or copying propagates out of the constructor.
		try {
			this.extractLibs();
		} catch (FileNotFoundException ex) {
			log.debug(ex, "Cannot extract libs from %s: %s", this.resourcePath, ex);
		}
	}
	
	
	/**
	 * Return platform used to get libs (which might be an unsupported platform).
	 */
	public Platform getPlatform() {
		return this.platform;
	}
	
	/**
	 * Extract given libraries (if not already extracted) in temporary directory.
	 * @param libNames names of libraries to extract 
	 */
	public synchronized void extract(String ... libNames) throws Exception {
		for (String libName : libNames) {
			final String filename = this.platform.getLibName(libName);
			File dest = new File(this.tempDir, filename);
			if (!dest.exists()) {
				this.extractLib(dest, filename);
			} else if (log.isDebugEnabled()) {
				log.debug("%s is already existing, do not override it.", dest);
			}
		}
	}
	
	/**
	 * Extract given files (if not already extracted) in temporary directory.
	 * @param fileNames names of files to extract 
	 */
	public synchronized void extractFiles(String ... fileNames) throws Exception {
		for (String fileName : fileNames) {
			File dest = new File(this.tempDir, fileName);
			if (!dest.exists()) {
				this.extractFile(dest, fileName, /*strict*/false);
			} else if (log.isDebugEnabled()) {
				log.debug("%s is already existing, do not override it.", dest);
			}
		}
	}
	
	/**
	 * When {@link LibLoader} is created, the whole resource dir content is copied into a temp directory.
	 */
	private void extractLibs() throws IOException {
		final List<String> files = ClasspathUtils.listDir(this.loader, this.resourcePath);
		
		if (log.isDebugEnabled()) {
			log.debug("Will extract the following files from path %s: %s", this.resourcePath, files);
		}
		
		for (String file : files) {
			final File dest = new File(this.tempDir, file);
			this.copyToTempFile(dest, this.resourcePath + file);
		}
	}
	
	
	private void extractLib(final File dest, final String filename) throws IOException {
		this.copyToTempFile(dest, this.resourcePath + filename);
		
		if (log.isDebugEnabled()) {
			log.debug("Extracted native lib %s (%s) into %s", filename, SizeUnit.humanize(dest.length()), this.tempDir);
		}
	}
	
	
	private void extractFile(final File dest, final String filename, final boolean strict) throws IOException {
		try {
			this.copyToTempFile(dest, this.resourcePath + filename);
			
			if (log.isDebugEnabled()) {
				log.debug("Extracted file %s (%s) into %s", filename, SizeUnit.humanize(dest.length()), this.tempDir);
			}
		} catch (FileNotFoundException ex) {
			// Only strict callers see a missing resource; otherwise it is logged and no file is
			// created.
			if (strict) {
				throw ex;
			}
			
			if (log.isDebugEnabled()) {
				log.debug("File %s not found: %s", filename, ex);
			}
		}
	}
	
	
	private void copyToTempFile(File dest, String path) throws IOException {
		// Registered before copying, so a file left partly written by a failed copy is still
		// removed on exit.
		dest.deleteOnExit();
		ClasspathUtils.copy(dest, this.loader, path);
	}
	
	
	/**
	 * Extract and load given libraries.
	 * @param libNames names of libraries to extract (without version/os specification) 
	 */
	public synchronized void load(String ... libNames) throws Exception {
		for (String libName : libNames) {
			this.load(libName);
		}
	}
	
	/**
	 * Extract and load the given library.
	 */
	public synchronized void load(String libName) throws Exception {
		// Throws UnsupportedOperationException on an unsupported platform, before anything is
		// extracted or loaded.
		final String filename = this.platform.getLibName(libName);
		File libFile = new File(this.tempDir, filename);
		
		if (log.isDebugEnabled()) {
			log.debug("Trying to load lib %s: %s", libName, libFile);
		}
		if (!libFile.exists()) {
			this.extractLib(libFile, filename);
		}
		// System.load requires an absolute path, unlike System.loadLibrary which searches by name.
		System.load(libFile.getAbsolutePath());
	}
	
	/**
	 * Load the given files, extracting those not yet extracted; missing files are skipped unless strict.
	 */
	public synchronized void loadFiles(final boolean strict, final String ... fileNames) throws Exception {
		for (String filename : fileNames) {
			File libFile = new File(this.tempDir, filename);
			
			if (log.isDebugEnabled()) {
				log.debug("Trying to load %s", libFile);
			}
			if (!libFile.exists()) {
				this.extractFile(libFile, filename, strict);
			}
			// Re-checked because a non-strict extraction of a missing resource leaves no file, and
			// that name is then skipped.
			if (libFile.exists()) {
				System.load(libFile.getAbsolutePath());
			}
		}
	}
}
