/*
 * Uploads a bug report file to the server's SOA user import endpoint and prints the JSON reply.
 * The two boolean flags are read from the parsed options, default to false, and travel as query
 * parameters. The file path is resolved through the sandboxed file helper before the POST is sent.
 */
package com.dorsavia.psrv.cli.cmd.soa;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.files.CLISandBoxedFiles;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

@ServerSafe
public class SOAImportUsersCmd extends Command
{

    public SOAImportUsersCmd()
    {
        super("importUsers",false);
        setHelp("Import users and groups from a bug report");
        addOption(new SimpleOption("bugReportFile").setHelp("The bug report containing SOA users and groups"));
        addOption(new BoolOption("resetUsers").setHelp("Delete all users/groups not present in file"));
        addOption(new BoolOption("resetPasswords").setHelp("Reset user passwords to login"));
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception
    {
        PsrvClient clt = PsrvClient.get(this);

        boolean resetUsers = context.getBool("resetUsers",false);
        boolean resetPasswords = context.getBool("resetPasswords",false);
        // Booleans render as "true" or "false", so passing only resetUsers gives
        // ...?resetUsers=true&resetPasswords=false.
        String url = "/api/envManager/importSoaUsers?resetUsers=" + resetUsers + "&resetPasswords=" + resetPasswords;
        String bugReportFile = (String)context.getOption("bugReportFile");

        Object res = clt.newHttpClient().postFile(url, CLISandBoxedFiles.file(this,bugReportFile));

        printJSON(res);
    }
}
