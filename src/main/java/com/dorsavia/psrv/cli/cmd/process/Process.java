/*
 * Defines the "process" command group, made of options that select processes and the subcommands
 * that act on the selection. createExecContext gives each execution a SelectionContext bound to
 * /api/env/process. Subcommands such as Inspect and ListRemoteFiles look that context up as a
 * parent to resolve a process id. Interactive mode is allowed, and the prompt shows the current
 * selection.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;
import com.dorsavia.psrv.cli.cmd.instance.AddFile;
import com.dorsavia.psrv.cli.cmd.instance.GetFile;
import com.dorsavia.psrv.cli.cmd.instance.ListFiles;
import com.dorsavia.psrv.cli.cmd.instance.RemoveFile;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class Process extends Command {
	public Process() {
		super("process", true);//$NON-NLS-1$
		setHelp("Manage processes");
		// The selection options are registered on this parent command, and subcommands read them
		// back through the SelectionContext. Inspect, for example, checks getOptions to decide
		// whether to add a searched id.
		addOption(new BoolOption("multi").setHelp("Allow commands to be applied to several processes (i.e. all processes matching" //$NON-NLS-1$ //$NON-NLS-2$
				+ "specified options)."));
		addOption(new SimpleOption("id").setHelp("Execute on the process having this ID. Can be a regex is -multi is present")); //$NON-NLS-1$ //$NON-NLS-2$
		addOption(new SimpleOption("name").setArgumentName("REGEX").setHelp("Match processes matching given name, e.g. 'DB-BROKER' or 'ALGO-unit2'")); //$NON-NLS-1$ //$NON-NLS-2$
		addOption(new SimpleOption("exceptName").setArgumentName("REGEX").setHelp("Exclude processes matching given name, e.g. 'DB-BROKER' or 'ALGO-unit2'")); //$NON-NLS-1$ //$NON-NLS-2$
		addOption(new SimpleOption("packageId").setArgumentName("PACKAGE_ID").setHelp("Match processes from given package")); //$NON-NLS-1$ //$NON-NLS-2$
		addOption(new SimpleOption("groupId").setArgumentName("GROUP_ID").setHelp("Match processes from given process group (package instance)")); //$NON-NLS-1$ //$NON-NLS-2$
		this.allowInteractive = true;
		addCommand(new ProcessRemote());
		addCommand(new ListProcess());
		addCommand(new ListGUIs());
		addCommand(new Set());
		addCommand(new Jmx());
		addCommand(new AddRemoveLog());
		addCommand(new SetEnvVar());
		addCommand(new StartStopProcess(true));
		addCommand(new StartStopProcess(false));

		// The instance file commands are reused through anonymous subclasses that aim their target
		// URL at the process, namely /api/env followed by Urls.PROCESS(id). The same override is
		// repeated for add, remove and get.
		addCommand(new AddFile(AbstractProcessCommand.defaultBaseUrl) {
			@Override
			protected String getTargetUrl(String id) {
				return "/api/env" + Urls.PROCESS(id);
			}
		});
		addCommand(new RemoveFile(AbstractProcessCommand.defaultBaseUrl) {
			@Override
			protected String getTargetUrl(String id) {
				return "/api/env" + Urls.PROCESS(id);
			}
		});
		addCommand(new GetFile(AbstractProcessCommand.defaultBaseUrl) {
			@Override
			protected String getTargetUrl(String id) {
				return "/api/env" + Urls.PROCESS(id);
			}
		});
		// ListFiles gets the string "process" as a second argument instead of a URL override.
		addCommand(new ListFiles(AbstractProcessCommand.defaultBaseUrl, "process"));

		addCommand(new GetBugReport());
		addCommand(new DuplicateProcessCmd());
		addCommand(new DeleteProcessDuplicate());
		addCommand(new Inspect());
		addCommand(new Wait());
		addCommand(new Status());
		addCommand(new SwitchHost());
		addCommand(new ExtraProperties());
		addCommand(new EnableDisableProcess("enable"));
		addCommand(new EnableDisableProcess("disable"));
		addCommand(new StartProfile());
		addCommand(new StopProfile());
		addCommand(new MonitorTree());
		addCommand(new UploadFileToAgent(UploadFileToAgent.Type.process));
		addCommand(new MergeProcessesCmd());
	}

	@Override
	public ParseContext createExecContext(ParseContext parent) {
		return new SelectionContext(this, parent, "/api/env/process");
	}

	@Override
	protected String getPrompt(ParseContext context) {
		// The cast relies on the context being the SelectionContext made by createExecContext. The
		// result reads as the parent prompt, then process[detail]> .
		return getSuperPrompt(context) + getName() + "[" + ((SelectionContext) context).getPromptDetail() + "]> ";
	}

}
