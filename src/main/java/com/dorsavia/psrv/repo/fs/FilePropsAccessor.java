/*
 * Reads and writes one properties file at a fixed path, either parsed as a Config or as raw UTF-8
 * text. An absent file counts as empty: getProperties returns a new empty Config and
 * getPropertiesRaw returns null. Both setters create the enclosing directory first, so writing
 * works on a fresh location.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.io.Files;
import com.dorsavia.psrv.repo.HasPropertyValues;
import com.dorsavia.psrv.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public class FilePropsAccessor implements HasPropertyValues {
		private final Path file;
		
		public FilePropsAccessor(Path file) {
			this.file=file;
		}
		
		@Override
		public Config getProperties() {
			File file=getPropertiesFile();
			// Checks for the file first, so a missing file gives an empty Config instead of a load
			// error.
			if (file.exists())
				return Configs.loadProperties(file);
			else return Configs.create();
		}
		
		@Override
		public String getPropertiesRaw() throws IOException {
			File file=getPropertiesFile();
			if (file.exists())
				return new String(Files.load(file.getAbsolutePath()),StandardCharsets.UTF_8);
			else return null;
		}

		@Override
		public void setProperties(Config properties) throws IOException {
			File file=getPropertiesFile();
			Files.createEnclosingDir(file);
			// try-with-resources closes the stream even when store throws.
			try (FileOutputStream out=new FileOutputStream(file)) {
				// A null comment means Properties.store writes only its own timestamp line above
				// the entries.
				properties.toProperties().store(out, null);
			}
		}

		@Override
		public void setPropertiesRaw(String data) throws IOException {
			File file=getPropertiesFile();
			Files.createEnclosingDir(file);
			Files.store(file,data.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public void clearProperties() {
			// Removal goes through FileUtil.delete.
			FileUtil.delete(getPropertiesFile());
		}
		
		@Override
		public File getPropertiesFile() {
			return file.toFile();
		}
	}
