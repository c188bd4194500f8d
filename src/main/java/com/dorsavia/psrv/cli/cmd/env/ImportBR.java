/*
 * Implements the import command, which uploads a local bug-report file so the server imports it as
 * a new environment with the given name. The options are generated from the ImportBugReport
 * request type and parsed back into an instance of it. The instance is completed with the
 * environment name and the file's base name, then encoded into the import URL before the file
 * itself is posted.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.api.ImportBugReport;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.files.CLISandBoxedFiles;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.OptionHelper;

import java.io.File;

@ServerSafe
public class ImportBR extends Command {

    public ImportBR() {
        super("import", false);
        addArgument("pathToBugReport");
        addArgument("envName");
        OptionHelper.addOptions(this, ImportBugReport.class);
        setHelp("Import a bug report into a new environment");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();

        // The path argument is resolved through the CLI sandbox before anything is sent.
        File br = CLISandBoxedFiles.file(this, context.getArgument("pathToBugReport"));

        ImportBugReport req = OptionHelper.parse(context, ImportBugReport.class);
        req.name = context.getArgument("envName");
        // Only the base name is sent in the request, not the local path.
        req.file = br.getName();

        String url = OptionHelper.appendURL("/api/envManager/import", req);
        clt.postFile(url, br);
    }

}
