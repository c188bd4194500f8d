/*
 * Defines the "add" command, which records that a distribution version was delivered to a customer
 * by POSTing a JSON body to the customer release URL. The constructor declares the positional
 * arguments and options. selfExecute builds a map from the parsed context: the version, an "env"
 * list built from the repeated environment entries, and every other option. It then posts that
 * map. The customer id comes from a positional argument when the command is built with the
 * deprecated syntax, and from the enclosing selection context otherwise.
 */
package com.dorsavia.psrv.cli.cmd.customers.del;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.ListOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.Urls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ServerSafe
public class AddDelivery extends Command {

    /**
     * Set once by the parent command. When true, selfExecute reads the customer id from a
     * positional argument instead of from the enclosing selection.
     */
    private final boolean deprecatedSyntax;

    AddDelivery(boolean deprecatedSyntax) {
        super("add", false);
        this.deprecatedSyntax = deprecatedSyntax;
        // customerId is declared before distId and version only in the deprecated form, so the
        // list of positional arguments differs between the two syntaxes.
        if (deprecatedSyntax) {
            addArgument("customerId");
        }
        addArgument("distId");
        addArgument("version");
        addOption(new BoolOption("delivered").setHelp(
                "Must be enabled when we are sure that the corresponding delivery has been installed in the customer's environment. This allows to base some incremental releases on this version."));
        addOption(new BoolOption("isIncremental").setHelp(
                "Indicates that the service pack will not contain all the jars required by the distribution. It allows to generate much lighter binaries. Implies that a previous version (identified by requiredVersion) is already installed."));
        addOption(new SimpleOption("requiredPsrvVersion"));
        addOption(new SimpleOption("requiredVersion").setHelp("Required service pack version."));
        addOption(new ListOption("environment", "<name>[rev<revision>]")
                .setHelp("Include an environment in the delivery (can be repeated)."));
        setHelp("Add a new delivery");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();

        Map<String, Object> deliveryMap = new HashMap<>();
        deliveryMap.put("version", context.getArgument("version"));

        // Build environment list
        Map<String, Object> options = new HashMap<>(context.getOptions());
        // This holds the raw strings, one per repetition of the environment option. It is null
        // when the option was not given, and then no env key is sent.
        List<String> environmentOption = (List<String>) context.getOption("environment");
        // The raw list is removed from the copy so it is not sent next to the parsed env list when
        // the remaining options are merged. Because options is a new HashMap, the context's own
        // option map is left untouched.
        options.remove("environment");
        if (environmentOption != null) {
            ArrayList<Map<String, String>> environments = new ArrayList<>();
            for (String envStr : environmentOption) {
                HashMap<String, String> environment = new HashMap<>();
                // Each entry is split on its last "rev" when a revision (digits or a hex commit id)
                // follows it: "prodrev12" gives name "prod" and revision "12". Any other entry
                // sends only a name.
                int revIdx = envStr.lastIndexOf("rev");
                // A trailing "rev" with nothing after it fails the one-or-more match, so "prodrev"
                // is sent whole as the name. "prodrevab" gives name "prod" and revision "ab",
                // because hex letters count as a revision.
                if (revIdx >= 0 && envStr.substring(revIdx + 3).matches("\\p{XDigit}+")) {
                    environment.put("name", envStr.substring(0, revIdx));
                    environment.put("revision", envStr.substring(revIdx + 3));
                } else {
                    environment.put("name", envStr);
                }
                environments.add(environment);
            }
            deliveryMap.put("env", environments);
        }

        // The options are merged last, so an option whose key equals version or env would replace
        // the value set above. The declared boolean and string options go into the body under
        // their own names.
        deliveryMap.putAll(options);
        String customerId;
        if (deprecatedSyntax) {
            customerId = context.getArgument("customerId");
        } else {
            customerId = context.findParent(SelectionContext.class).getId();
        }

        // The version is sent twice, once in the URL and once in the JSON body.
        clt.postJSON(Urls.CUSTOMER_RELEASE(customerId, context.getArgument("distId"), context.getArgument("version")),
                deliveryMap);
    }
}
