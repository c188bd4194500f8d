/*
 * Implements both the add and update macro subcommands, which share every option and differ only
 * in the target URL. All parsed options are posted as JSON. Add posts to the macro collection,
 * while update appends the id option to the path to address an existing macro.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.ListOption;
import com.dorsavia.util.StringUtils;

@ServerSafe
public class MacroAddUpdate extends Command {

    public MacroAddUpdate(String name) {
        super(name, false);
        // Help text is built from the command name, so "update" gives "Update a macro".
        setHelp(StringUtils.capitalize(name) + " a macro");

        addOption("id").setHelp("Identifies the macro");
        addOption(new BoolOption("audit").setHelp("Indicates if macro execution must be audited"));
        addOption("requiredPermission").setHelp("Permission required to execute the macro (default = ADMIN)");
        // grant is a list option whose plural name is grantedPermissions, the same name as the
        // comma-separated option registered next.
        addOption(new ListOption("grant").setPlural("grantedPermissions").setHelp("Allows to grant permissions to a macro (possibly allowing a user with fewer credentials to execute it)"));
        addOption("grantedPermissions").setHelp("Same as -grant but must specify permissions as perm1,perm2");
        addOption("description").setHelp("Description of the macro");
        addOption("script").setHelp("The script to execute (multiline)");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String url = "/api/env/macro";

        // The choice rests on the name given at construction, so any instance not named update
        // posts to the collection URL as add does.
        if ("update".equals(getName())) {
            // If id was not given, string concatenation turns the null into the text "null" in the
            // path.
            url += "/" + context.getOption("id");
        }
        // The whole option map, including id, becomes the JSON body.
        clt.postJSON(url, context.getOptions());
    }

}
