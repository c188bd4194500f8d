/*
 * Groups the list, add, delete and download subcommands under "deliveries" and passes its
 * deprecated flag to each, so all four read the customer id the same way; interactive mode is
 * allowed.
 */
package com.dorsavia.psrv.cli.cmd.customers.del;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
public class Deliveries extends Command {
    public Deliveries(boolean deprecated) {
        super("deliveries", true);
        setHelp("Manage deliveries (service packs)");
        allowInteractive = true;
        addCommand(new ListDeliveries(deprecated));
        addCommand(new AddDelivery(deprecated));
        addCommand(new DeleteDelivery(deprecated));
        addCommand(new DownloadDelivery(deprecated));
    }
}
