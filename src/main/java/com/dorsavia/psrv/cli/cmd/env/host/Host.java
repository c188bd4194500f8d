/*
 * Builds the "host" command group. It registers the host subcommands and a group-level id option,
 * and runs each child inside a SelectionContext that is bound to the host API base path.
 */
package com.dorsavia.psrv.cli.cmd.env.host;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;
import com.dorsavia.psrv.cli.cmd.env.RemoteAgentCmd;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

@ServerSafe
public class Host extends Command {
    public Host() {
        super("host", true);
        setHelp("Manage hosts");
        allowInteractive = true;
        // AddHost and RemoveHost are each registered twice, once under an older name marked
        // deprecated, so both names run the same code.
        addCommand(new AddHost("addhost").setDeprecated());
        addCommand(new AddHost("add"));
        addCommand(new HostConfig());
        addCommand(new HostProperties());
        addCommand(new ListHosts());
        addCommand(new RemoveHost("removehost").setDeprecated());
        addCommand(new RemoveHost("remove"));
        addCommand(new RemoteAgentCmd(true));
        addCommand(new RemoteAgentCmd(false));
        addCommand(new SetJava());
        addOption(new SimpleOption("id").setHelp("Execute on the host having this ID"));
    }

    /**
     * Child commands execute inside this context, which receives the host API path rather than a
     * fixed host ID.
     */
    @Override
    public ParseContext createExecContext(ParseContext parent) {
        return new SelectionContext(this, parent, "/api/env/host");
    }

}
