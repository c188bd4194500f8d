/*
 * Immutable value that pairs a repository-relative file path with a flag saying whether the file
 * is inherited.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.psrv.repo.FileDesc;

public class FileDescImpl implements FileDesc {
		private final String path;
		private final boolean inherited;
		public FileDescImpl(String path,boolean inherited) {
			this.path=path;
			this.inherited=inherited;
		}
		@Override
		public String getPath() {
			return path;
		}
		@Override
		public boolean isInherited() {
			return inherited;
		}
	}
