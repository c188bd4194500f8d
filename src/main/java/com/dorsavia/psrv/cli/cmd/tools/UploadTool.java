/*
 * Defines the tools "upload" subcommand, which streams a local archive file to the server. The
 * path from the -file option is resolved through CLISandBoxedFiles, and the file's base name is
 * sent as the name query parameter.
 */
package com.dorsavia.psrv.cli.cmd.tools;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.files.CLISandBoxedFiles;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@ServerSafe
public class UploadTool extends Command {
	/**
	 * Default constructor
	 */
	public UploadTool() {
		super("upload", false);
		setHelp("Upload a tool archive");
		addOption(new SimpleOption("file").setHelp("The file to upload (zip or tar.gz archive)"));
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		
		File file = CLISandBoxedFiles.file(this, (String) context.getOption("file"));
		// Try-with-resources closes the stream once uploadBinary returns or throws.
		try (InputStream open = Files.newInputStream(file.toPath())) {
			clt.uploadBinary("/api/tools/uploadArchive?name=" + file.getName(), open);
		}		
	}
}
