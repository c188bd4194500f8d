/*
 * Serves a file tree kept in a subdirectory of a root directory, addressed by slash-separated
 * paths relative to that subdirectory: listing, reading, hashing, writing, renaming, opening and
 * deleting. Most operations first pass the relative path through SandBoxedFiles.safeAccess against
 * rootDir/subDir before touching disk. IOExceptions are rethrown wrapped in RuntimeException,
 * except where the method declares them. listFiles returns FileDescImpl entries whose paths use
 * the same relative form that getFile, open and the other methods accept.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.launchutils.CheckSumUtil;
import com.dorsavia.psrv.repo.FileDesc;
import com.dorsavia.psrv.repo.FileManager;
import com.dorsavia.util.zip.SandBoxedFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;

public class FileAccessor implements FileManager {
		/**
		 * Base directory that every file operation resolves subDir against; getRoot returns it
		 * without subDir.
		 */
		private Path rootDir;
		private final String subDir;

		public FileAccessor(Path rootDir) {
			// The subdirectory defaults to "files".
			this(rootDir,"files");
		}
		
		public FileAccessor(Path rootDir,String subDir) {
			this.rootDir=rootDir;
			this.subDir=subDir;
		}

		@Override
		public Collection<FileDesc> listFiles(boolean includeInherited) {
			Path root = rootDir.resolve(subDir);
			ArrayList<FileDesc> res = new ArrayList<>();
			try {
				// A missing directory yields an empty list, not an error.
				if (root.toFile().exists()) {
					Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
						@Override
						public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attr) {
							// Skips any directory whose name starts with a dot, and everything
							// under it, so nothing under "a/.git/" is listed; the walk's start
							// directory is checked too.
							if (dir.toFile().getName().startsWith("."))
								return FileVisitResult.SKIP_SUBTREE;
							return FileVisitResult.CONTINUE;
						}

						@Override
						public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
							// Makes the path relative to root with forward slashes, so
							// "conf\app.xml" on Windows becomes "conf/app.xml". Each entry is
							// marked not inherited, whatever includeInherited says.
							String path = root.relativize(file).toString().replace(File.separator, "/");
							res.add(new FileDescImpl(path, false));
							return FileVisitResult.CONTINUE;
						}
					});
				}
				return res;
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}

		@Override
		public Path getPath(String path) {
			// Rejects any path containing "..", even inside a name such as "a..b".
			if (path.contains(".."))
				throw new IllegalArgumentException("Invalid path");
			return rootDir.resolve(subDir).resolve(path);
		}

		@Override
		public byte[] getFile(String path, boolean autoDecompress) {
			Path file=SandBoxedFiles.safeAccess(rootDir.resolve(subDir), path);
			try {
				if (autoDecompress)
					return com.dorsavia.io.Files.load(file.toString());
				return Files.readAllBytes(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		
		@Override
		public String getSHA1(String path) {
			File f=SandBoxedFiles.safeAccess(rootDir.resolve(subDir), path).toFile();
			// Returns null when the file does not exist. Hashing errors are rethrown unchecked;
			// the null return after them is reached only if throwAsUnchecked returns.
			if (f.exists())
				try {
					return CheckSumUtil.computeSHA1(f);
				} catch (Exception e) {
					ExceptUtils.throwAsUnchecked(e);
					return null;
				}
			return null;
		}

		@Override
		public boolean hasFile(String path) {
			return rootDir.resolve(subDir).resolve(path).toFile().exists();
		}
		
		@Override
		public void updateFile(String path,byte[] data,boolean autoCompress) {
			Path filePath=SandBoxedFiles.safeAccess(rootDir.resolve(subDir), path);
			// Creates missing parent directories so nested paths such as "a/b/c.txt" can be
			// written; the mkdirs result is not checked.
			filePath.toFile().getParentFile().mkdirs();
			try {
				// autoCompress is not applied: data is written as is
				Files.write(filePath, data);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void renameFile(String path, String name) throws Exception {
			Path filePath=SandBoxedFiles.safeAccess(rootDir.resolve(subDir), path);
			File file=filePath.toFile();
			Path base=rootDir.resolve(subDir).toAbsolutePath().normalize();
			// The new name is resolved as a sibling of the source file, so "x.txt" renames within
			// the same folder and "../x.txt" moves it up a level. The target must still lie inside
			// the base directory and must not be the base itself.
			Path target=filePath.toAbsolutePath().normalize().resolveSibling(name).normalize();
			if (!target.startsWith(base) || target.equals(base))
				throw new IllegalArgumentException("Invalid path");
			// File.renameTo reports failure only by returning false, which is turned into an
			// IOException here.
			if (!file.renameTo(target.toFile()))
				throw new IOException("Could not rename file");
		}

		@Override
		public InputStream open(String path) throws FileNotFoundException {
			Path filePath=SandBoxedFiles.safeAccess(rootDir.resolve(subDir), path);
			// The caller owns the returned stream and must close it.
			return new FileInputStream(filePath.toFile());
		}

		@Override
		public FileDesc getDesc(String path) {
			// Does not touch disk; the descriptor is built even if no such file exists.
			return new FileDescImpl(path, false);
		}

		@Override
		public File getRoot() {
			return rootDir.toFile();
		}

		@Override
		public void deleteFile(String path) {
			Path filePath=SandBoxedFiles.safeAccess(rootDir.resolve(subDir), path);
			// Throws RuntimeException when the delete fails, including when the file is absent or
			// is a non-empty directory.
			if (!filePath.toFile().delete())
				throw new RuntimeException("Could not delete file");
		}
	}
