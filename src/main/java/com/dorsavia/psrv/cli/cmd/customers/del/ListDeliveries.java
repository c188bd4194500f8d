/*
 * Defines the "list" command, which prints one line per delivery of a customer: customer id,
 * distribution id and version, separated by spaces. It fetches the whole customer record as JSON
 * and walks its distribution.releases list. The customer id comes from a positional argument in
 * the deprecated syntax, after a warning, or from the enclosing selection context.
 */
package com.dorsavia.psrv.cli.cmd.customers.del;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

import java.util.List;
import java.util.Map;

@ServerSafe
public class ListDeliveries extends Command {

    private final boolean deprecatedSyntax;

    ListDeliveries(boolean deprecatedSyntax) {
        super("list", false);
        this.deprecatedSyntax = deprecatedSyntax;
        if (deprecatedSyntax) {
            addArgument("customerId");
        }
        setHelp("List deliveries");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();

        String customerId;
        if (deprecatedSyntax) {
            warn("DEPRECATED: 'customers edit CUSTOMER ...' should be replaced with 'customer -id CUSTOMER edit ...'");
            customerId = context.getArgument("customerId");
        } else {
            customerId = context.findParent(SelectionContext.class).getId();
        }

        Map map = clt.getJSON(Urls.CUSTOMER(customerId), Map.class);
        // The customer JSON must contain a distribution object holding a releases list. Each
        // release map supplies the three printed fields, and a missing field prints as null.
        Map<String, Object> distribution = (Map<String, Object>) map.get("distribution");

        List<Map<String, Object>> releases = (List<Map<String, Object>>) distribution.get("releases");
        for (Map<String, Object> release : releases) {
            println(release.get("customerId") + " " + release.get("distributionId") + " " + release.get("version"));
        }
    }

}
