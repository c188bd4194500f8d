/*
 * Groups the ivy resolver subcommands and gives them a ResolverContext, through which enable and
 * disable read the id and name options to pick resolvers.
 */
package com.dorsavia.psrv.cli.cmd.ivy;

import com.dorsavia.psrv.cli.annotations.cmd.Development;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

@ServerSafe
@Development
public class Resolver extends Command {

    public Resolver() {
        super("resolver", true);
        setHelp("Manage ivy resolvers");
        allowInteractive=true;
        addCommand(new EnableDisable("enable", "Enables a resolver"));
        addCommand(new EnableDisable("disable", "Disables a resolver"));
        addOption(new SimpleOption("id").setHelp("Apply to resolver with given ID"));
        addOption(new SimpleOption("name").setHelp("Apply to resolver matching the given name"));
    }

    @Override
    public ParseContext createExecContext(ParseContext parent) {
        return new ResolverContext(this, parent);
    }

}
