/*
 * Defines the "delete" command, which removes one customer delivery by sending an HTTP DELETE to
 * the same customer release URL that the add command posts to. The URL is keyed by customer,
 * distribution and version, and the customer id comes from a positional argument in the deprecated
 * syntax or from the enclosing selection context otherwise.
 */
package com.dorsavia.psrv.cli.cmd.customers.del;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class DeleteDelivery extends Command {

    /**
     * Set once by the parent command. It decides whether selfExecute reads the customer id from a
     * positional argument or from the selection.
     */
    private final boolean deprecatedSyntax;

    public DeleteDelivery(boolean deprecatedSyntax) {
        super("delete", false);
        this.deprecatedSyntax = deprecatedSyntax;
        if (deprecatedSyntax) {
            addArgument("customerId");
        }
        addArgument("distId");
        addArgument("version");
        setHelp("Delete a delivery");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();

        String customerId;
        if (deprecatedSyntax) {
            customerId = context.getArgument("customerId");
        } else {
            customerId = context.findParent(SelectionContext.class).getId();
        }

        clt.delete(Urls.CUSTOMER_RELEASE(customerId, context.getArgument("distId"), context.getArgument("version")));
    }

}
