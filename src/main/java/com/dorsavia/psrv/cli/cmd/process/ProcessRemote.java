/*
 * Groups the remote file subcommands under "remote" and keeps a per-execution current directory in
 * RemoteProcessContext. The subcommands look that context up as a parent to resolve paths.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

@ServerSafe
public class ProcessRemote extends Command {

	public ProcessRemote() {
		super("remote", true); //$NON-NLS-1$
		addOption(new SimpleOption("runId").setHelp("The ID of the run for which files need to be accessed. By default, the latest run is used.")); //$NON-NLS-1$ //$NON-NLS-2$
		addCommand(new ListRemoteFiles());
		addCommand(new GetRemoteFile());
		addCommand(new ChangeRemoteDir());
		addCommand(new DeleteRemoteFiles());
		this.allowInteractive = true;

	}

	@Override
	public ParseContext createExecContext(ParseContext parent) {
		return new RemoteProcessContext(parent);
	}

	class RemoteProcessContext extends ParseContext {
		String currentDir;

		public RemoteProcessContext(ParseContext parent) {
			super(ProcessRemote.this, parent);
		}

		/**
		 * A null currentDir stands for the root. There 'logs' stays 'logs', while with currentDir
		 * 'a/b' it becomes 'a/b/logs'. A null path returns currentDir itself.
		 */
		public String resolve(String path) {
			if (path == null) {
				return currentDir;
			} else if (currentDir == null) {
				return path;
			} else {
				return currentDir + "/" + path; //$NON-NLS-1$
			}
		}

		public void changeDir(String dir) {
			if (dir == null || dir.equals("/")) {
				currentDir = null;
			} else if (dir.equals("..") && currentDir != null) {
				int slash = currentDir.lastIndexOf('/');
				if (slash > 0) {
					currentDir = currentDir.substring(0, slash);
				} else {
					currentDir = null;
				}
			} else {
				if (currentDir == null) {
					currentDir = dir;
				} else {
					currentDir = currentDir + "/" + dir; //$NON-NLS-1$
				}
			}
		}
	}

}
