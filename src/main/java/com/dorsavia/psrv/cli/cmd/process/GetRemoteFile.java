/*
 * Downloads files matching patterns from the selected process's run directory. Patterns are
 * resolved against the remote context and sent as query parameters, and the reply is saved as a
 * zip at the -zip path or in a timestamped file under the client's temp directory. Without -zip
 * the archive is then unpacked: with -file its single entry goes to that file, otherwise
 * everything is unzipped into -dir, by default the current directory, and the zip is deleted.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.io.Files;
import com.dorsavia.launchutils.Utils;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;
import com.dorsavia.psrv.cli.files.CLISandBoxedFiles;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.URLEncodeUtil;
import com.dorsavia.util.zip.FileUtil;
import com.dorsavia.util.zip.ZipUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GetRemoteFile extends Command {
	public GetRemoteFile() {
		super("get", false);
		setHelp(	"Retrieve one or several files from a process run directory.\n" + 
					"Wildcards are allowed but only on the last part of file, e.g. foo/bar/*.log\n" + 
					"At the moment, only one argument is supported.\n" + 
					"NB: options dir, file and zip are mutually exclusive.");
		addArgument("pattern").setRepeatable(true);
		addOption(new SimpleOption("dir").setHelp("Output directory for downloaded files"));
		addOption(new SimpleOption("file").setHelp("File for downloaded file. Only valid when only one file is downloaded"));
		addOption(new SimpleOption("zip").setHelp("Name of zip file into which all matching files will be downloaded"));		
	}
	
	@Override
	protected void selfExecute(ParseContext ctx) throws Exception {
		SelectionContext psContext = ctx.findParent(SelectionContext.class);
		PsrvClient cli = PsrvClient.get(this);
		SimpleClient clt = cli.newHttpClient();
		String processId = psContext.getOrSearchId(true);
		List<String> patterns = ctx.getArguments();
		if (patterns.isEmpty()) { 
			throw new IllegalArgumentException("No pattern(s) specified");
		}
		ProcessRemote.RemoteProcessContext remote = ctx.findParent(ProcessRemote.RemoteProcessContext.class);
		String url = "/api/remote/getFile/" + processId + "?";
		for (String pat : patterns) {
			// Each pattern adds one &pattern= parameter, and the first follows the ? directly,
			// giving e.g. ?&pattern=a&pattern=b.
			url += "&" + "pattern" + "=" + URLEncodeUtil.encode("pattern", remote.resolve(pat));
		}
		File zip = getZipFile(ctx, cli);
		// The zip's parent directory is created first, so a -zip path in a new folder can be
		// written.
		Files.createEnclosingDir(zip);
		try (	InputStream in = clt.getAndOpen(url);
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(zip))) {
			Utils.pipe(in, out, false);
		}
		println("Downloaded: " + patterns + " into " + zip.getCanonicalPath());
		
		if (!ctx.hasOption("zip")) {
			if (ctx.hasOption("file")) {
				// The entries are counted before extraction so that -file needs exactly one match:
				// more than one or none both throw, and the downloaded zip stays on disk in either
				// case.
				List<String> entries = FileUtil.readZipEntries(zip.toPath());
				if (entries.size() > 1) {
					throw new IllegalStateException("Cannot use -file option when downloading several files");
				}
				if (entries.isEmpty()) {
					throw new IllegalStateException("No file matched " + patterns);
				}
				String file = (String) ctx.getOption("file");
				extractOneFile(zip, CLISandBoxedFiles.file(this, file));
			} else {
				String dir = ctx.getOption("dir", ".");
				File dest = CLISandBoxedFiles.file(this, dir);
				printf("Unzipping in %s\n", dest.getCanonicalPath());
				ZipUtil.unzip(zip.toPath(), dest.toPath());
				FileUtil.delete(zip);
			}
		}
	}

	/**
	 * Writes only the first entry of the archive to dest; the caller has already checked that
	 * there is exactly one.
	 */
	private void extractOneFile(File zip, File dest) throws IOException {
		// the parent directory must exist before the output file is opened
		Files.createEnclosingDir(dest);
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
			 OutputStream out = new BufferedOutputStream(new FileOutputStream(dest))){
			ZipEntry entry = zin.getNextEntry();
			println("Extracting " + entry.getName() + " into " + dest);
			Utils.pipe(zin, out, false);
		}
	}

	private File getZipFile(ParseContext ctx, PsrvClient cli) {
		String zip = (String) ctx.getOption("zip", null);
		if (zip == null) {
			// The millisecond timestamp gives each download its own temp name: getFiles, the
			// current millisecond count, then .zip.
			return CLISandBoxedFiles.file(this, cli.getTmp(), "getFiles" + System.currentTimeMillis() + ".zip");			
		}
		return CLISandBoxedFiles.file(this, zip);
	}
}
