/*
 * Defines the "overwrite" command, which asks the server to replace a named environment of a
 * customer with the current server environment. It does this by POSTing with no body to the
 * customer env update URL. The customer id comes from the enclosing selection, or from a
 * positional argument in the deprecated syntax.
 */
package com.dorsavia.psrv.cli.cmd.customers.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class OverwriteEnv extends Command {

    /**
     * Usage hint shown for the deprecated syntax. CUSTOMER and ENV_NAME are placeholders filled in
     * selfExecute.
     */
    private static final String DEPRECATED =
            "DEPRECATED: 'cli customers overwrite CUSTOMER ENV_NAME' syntax must be replaced by 'cli customer -id CUSTOMER env overwrite ENV_NAME'";

    private final boolean deprecatedSyntax;

    public OverwriteEnv(boolean deprecatedSyntax) {
        super("overwrite", false);
        this.deprecatedSyntax = deprecatedSyntax;
        if (deprecatedSyntax) {
            addArgument("customerId");
        }
        addArgument("name");
        setHelp("Overwrite customer environment with the current PSRV environment");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String name = context.getArgument("name");
        String customerId;
        if (deprecatedSyntax) {
            customerId = context.getArgument("customerId");
            // String.replace swaps every occurrence and is case-sensitive. Both CUSTOMER tokens
            // are therefore filled, while the lowercase word customers stays as written.
            warn(DEPRECATED.replace("CUSTOMER", customerId).replace("ENV_NAME", name));
        } else {
            customerId = context.findParent(SelectionContext.class).getId();
        }

        clt.post(Urls.CUSTOMER_UPDATE_ENV(customerId, name), null);
    }
}
