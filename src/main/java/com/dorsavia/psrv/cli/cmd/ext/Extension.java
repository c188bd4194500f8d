/*
 * Builds the "extension" command group. It only enables interactive mode and registers the six
 * extension subcommands; it has no options or behaviour of its own.
 */
package com.dorsavia.psrv.cli.cmd.ext;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
public class Extension extends Command {

    public Extension() {
        super("extension", true);
        setHelp("Manage extensions");
        allowInteractive = true;
        addCommand(new UploadExtension());
        addCommand(new ListExtension());
        addCommand(new ListExtensionVersions());
        addCommand(new DeleteExtension());
        addCommand(new DeleteExtensionVersion());
        addCommand(new SetActiveVersion());
    }

}
