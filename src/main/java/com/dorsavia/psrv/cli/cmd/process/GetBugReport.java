/*
 * Asks the server to build a bug report, then downloads the result. The options become a request
 * map, with the exclude flags translated into server field names and one entry per requested
 * process. The post returns a download URL and a file name, and the file is streamed into a
 * sandboxed local path in the given output directory or the default one.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.launchutils.Utils;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.files.CLISandBoxedFiles;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.ListOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetBugReport extends Command {
	private final static ObjectMapper MAPPER = new ObjectMapper();

	public GetBugReport() {
		super("bugReport", false);
		setHelp("Download a zip file containing runtime and config data on processes");
		// Values are read back as one list under the plural name processIds in getBugReportReq.
		addOption(new ListOption("processId", "ID").setPlural("processIds")
				.setHelp("Include process in bug report (can be repeated). To specify a type, use syntax TYPE:PROCESS_ID where TYPE is one of process, agent, psrv, client"));
		addOption(new SimpleOption("outputDir", "DIR").setHelp("Download in specified directory"));
		addOption(new BoolOption("includeEnv").setHelp("Include environment snapshot (true by default)"));
		addOption(new BoolOption("includeAudit").setHelp("Include audit events (true by default)"));
		addOption(new BoolOption("exportSoaUsers").setHelp("Export SOA users (requires BROKER to be up)"));
		addOption(new BoolOption("includeRepo").setHelp("Include distribution repository"));
		addOption(new BoolOption("hidePasswords").setHelp("Hide passwords (true by default): use -hidePasswords=false if needed"));
		addOption(new BoolOption("fullHistory").setHelp("Include full history"));
		addOption(new BoolOption("includeExtDeps").setHelp("Include all the jar files provided and installed by the extensions"));
		addOption(new BoolOption("threadDump").setHelp("Generate thread dump in selected processes"));
		addOption(new BoolOption("excludeProcessLogs").setHelp("Process logs are included by default. Specify to exclude"));
		addOption(new BoolOption("excludeProcessConfigs").setHelp("Process config are included by default. Specify to exclude"));
		addOption(new BoolOption("excludeHeapDumps").setHelp("Eventual heap dumps are included by default. Specify to exclude"));
		addOption(new BoolOption("excludeRunDirFiles").setHelp("Exclude all run directory files for selected processes. All files are included by default"));
		addOption(new BoolOption("includeUpdatedFiles").setHelp("Include files updated during last run for selected processes. All files are included by default"));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();		
		// The reply is expected to be a map with url and fileName entries.
		Map<String, Object> rep = (Map<String, Object>) clt.post("/api/bugReport", getBugReportReq(context));

		String url = (String) rep.get("url");
		String name = (String) rep.get("fileName");
		
		println("Downloading bug report: " + name);
		
		String outDir = (String) context.getOption("outputDir");
		File out = outDir == null ? CLISandBoxedFiles.file(this, name) : CLISandBoxedFiles.file(this, outDir, name);
		try (InputStream in = clt.getAndOpen(url)) {
			Utils.pipe(in, new FileOutputStream(out), true);
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getBugReportReq(ParseContext context) {
		Map<String, Object> req = new HashMap<>();
		List<String> processIds = context.getList("processIds");
		ArrayList<Map> requests = new ArrayList<>();
		
		Map<String, Object> adaptedContextOptions = adaptOptions(context);
		// With no processId option the processes list is sent empty.
		if (processIds != null) {
			for (String id : processIds) {
				Map<String, Object> ps = new HashMap<>();
				ps.putAll(adaptedContextOptions);
				ps.remove("processIds");
				// An id with a colon is split into type and id, e.g. agent:A1 gives processType
				// agent and processId A1; anything after a second colon is dropped.
				if (id.contains(":")) {
					String [] split = id.split(":");
					ps.put("processId", split[1]);
					ps.put("processType", split[0]);
				} else {
					ps.put("processId", id);
					// psrv in any letter case gets type psrv and keeps its spelling as processId,
					// e.g. PSRV; every other id is type process.
					ps.put("processType", id.equalsIgnoreCase("psrv") ? "psrv" : "process");
				}
				requests.add(ps);
			}
		}
				
		req.putAll(adaptedContextOptions);
		req.put("processes", requests);
		req.remove("processIds");
		
		return req;
	}


	/**
	 * Copies the parsed options and adds a server field for each exclude flag that is set, e.g.
	 * -excludeHeapDumps adds includeHeapDumps=false and -excludeRunDirFiles adds
	 * includedFiles=NONE; values are strings, the exclude keys stay in the copy, and unset flags
	 * add nothing.
	 */
	private Map<String, Object> adaptOptions(ParseContext context) {
		Map<String, Object> options = new HashMap<>(context.getOptions());
		if (context.getBool("excludeProcessLogs", false)) {
			options.put("processLogs", "false");
		}
		if (context.getBool("excludeProcessConfigs", false)) {
			options.put("processConfigs", "false");
		}
		if (context.getBool("excludeHeapDumps", false)) {
			options.put("includeHeapDumps", "false");
		}
		if (context.getBool("excludeRunDirFiles", false)) {
			options.put("includedFiles", "NONE");
		}
		return options;
	}
}
