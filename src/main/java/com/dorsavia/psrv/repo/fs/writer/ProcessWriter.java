/*
 * Writes a process folder into a FileAdder. It adds process.xml from the process itself and copies
 * deps.xml and computedDeps.xml when present. It then adds every file listed by the process's file
 * manager under files/.
 */
package com.dorsavia.psrv.repo.fs.writer;

import com.dorsavia.fmk2.util.file.FileAdder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

public class ProcessWriter
{
	public static void write(FileAdder out, com.dorsavia.psrv.repo.Process ps) throws Exception
	{
		Path psDir = ps.getDir().toPath();
		Path filesDir = psDir.resolve("files");
		
		out.addText("process.xml", ps.toXML());
		
		copyRootFileIfExists(psDir, "deps.xml", out);
		copyRootFileIfExists(psDir, "computedDeps.xml", out);
		
		for(String p : ps.getFileManager().listPaths(false)) {
			// Backslashes become '/' in the entry name, while the source path is resolved from the
			// listed path as it is.
			out.addFile("files/"+ p.replace('\\','/'), filesDir.resolve(p));
		}
	}

	private static void copyIfExists(File file, String pathInZip, FileAdder out) throws IOException
	{
		if (file.exists()) {
			out.addFile(pathInZip, file.toPath());
		}
	}

	private static void copyRootFileIfExists(Path dir, String path, FileAdder out) throws IOException 
	{
		// The same relative name is used both to find the file in the process folder and as its
		// entry name.
		Path file = dir.resolve(path);
		if (file.toFile().exists()) {
			out.addFile(path, file);
		}
	}
}
