package com.dorsavia.psrv.repo.fs.writer;

import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaModifier;
import com.dorsavia.fmk2.util.file.FileAdder;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.fs.FSProcess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

public class InstanceWriter
{
	/**
	 * instance.xml is always written. Every other entry is added only when its data or file
	 * exists.
	 */
	public static void write(FileAdder out, RepoInstance mod) throws IOException
	{
		out.addText("instance.xml", mod.toXML());
		Collection<Dependency> deps = mod.getDependencies();
		// An empty dependency list produces no deps.xml.
		if (deps.size() > 0) {
			out.addText("deps.xml", FSProcess.depsToXml(deps).toXML("deps"));
		}

		File instanceDir = mod.getDir();
		Path filesDir = instanceDir.toPath().resolve("files");

		// user files
		for(String p : mod.getFileManager().listPaths(false))
		{
			// Backslashes become '/', so entry names are the same on any OS.
			out.addFile("files/"+ p.replace('\\','/'), filesDir.resolve(p));
		}
		// optional config for the adapter
		if (mod.hasLocalAdapterConfig())
		{
			out.addText("adapterConfig.xml", mod.getAdapterConfigXml());
		}
		// optional config
		String cfg = mod.getConfigXml();
		if (cfg != null) {
			out.addText("config.xml", cfg);
		}
		// optional schema modifier
		SchemaModifier sm = mod.getSchemaModifier();
		if (sm != null) {
			out.addText("schemaModifier.xml", sm.toXML());
		}
		// optional packaging info
		File pkgInfo = new File(instanceDir, "packagingInfo.xml");
		if (pkgInfo.exists()) {
			out.addFile("packagingInfo.xml", pkgInfo.toPath());
		}
		// optional process schema
		Schema processSchema = mod.getProcessSchema();
		if (processSchema != null) {
			out.addText("processSchema.xml", processSchema.toXML("schema"));
		}
		// optional plugin configs
		File[] pluginConfigs = new File(instanceDir, "plugins").listFiles();
		// listFiles returns null when there is no plugins folder. Each entry is taken as a plugin
		// folder; only entries holding config.xml are added.
		if (pluginConfigs != null)
		{
			for (File file : pluginConfigs) {
				if (new File(file, "config.xml").isFile()) {
					out.addFile("plugins/"+file.getName()+"/config.xml", file.toPath().resolve("config.xml"));
				}
			}
		}
	}
}
