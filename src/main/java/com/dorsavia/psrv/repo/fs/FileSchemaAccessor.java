/*
 * Loads and saves property definitions kept as XML in props.d/default.xml under a root directory.
 * getPropertiesSpec parses that file into a CfgPropertiesSpec, or returns null when the file is
 * absent. setPropertyDefinitions rebuilds the whole file from the given properties.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.SchemaImpl;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.repo.HasPropertySpecs;
import com.dorsavia.psrv.repo.PropertiesSpec;
import com.dorsavia.psrv.repo.impl.CfgPropertiesSpec;

import java.io.File;
import java.nio.file.Path;

public class FileSchemaAccessor implements HasPropertySpecs {
		private final Path rootDir;

		public FileSchemaAccessor(Path rootDir) {
			this.rootDir=rootDir;
		}
		
		@Override
		public PropertiesSpec getPropertiesSpec() {
			File file=rootDir.resolve("props.d").resolve("default.xml").toFile();
			if (file.exists()) {
				Config c=Configs.parseXml(file);
				return new CfgPropertiesSpec(c);
			}
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void setPropertyDefinitions(Iterable<Property> pty) {
			// Starts from an empty spec, so the saved file holds only the properties passed in and
			// replaces any earlier definitions.
			CfgPropertiesSpec spec=new CfgPropertiesSpec("default.properties");
			// The cast throws ClassCastException if the spec's schema is not a SchemaImpl.
			SchemaImpl schema=(SchemaImpl)spec.getSchema();
			for (Property p:pty)
				schema.addProperty(p);
			File file=rootDir.resolve("props.d").resolve("default.xml").toFile();
			try {
				spec.save(file);
			} catch (Exception e) {
				// Save failures surface as an unchecked RuntimeException.
				throw new RuntimeException(e);
			}
		}
		
		@Override
		public File getPropertiesSpecFile() {
			return rootDir.resolve("props.d").resolve("default.xml").toFile();
		}
	}
