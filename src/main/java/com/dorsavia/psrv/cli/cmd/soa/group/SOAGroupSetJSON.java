/*
 * Replaces groups with JSON taken from a file or the positional argument, posts it to
 * /api/soa/setGroups and prints the JSON reply. The reset flag defaults to false and is sent as a
 * query parameter; per its help text, it removes groups absent from the payload.
 */
package com.dorsavia.psrv.cli.cmd.soa.group;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.files.CLISandBoxedFiles;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

import java.io.IOException;

@ServerSafe
public class SOAGroupSetJSON extends Command
{
    public SOAGroupSetJSON()
    {
        super("json", false);
        addArgument("json").setOptional(true);
        addOption(new SimpleOption("file").setHelp("Read data from a file"));
        addOption(new BoolOption("reset").setHelp("Reset group list to the one present in request (delete other groups)"));
        setHelp("Reset one or several groups with some JSON content");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception
    {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String json = getJSON(context);
        boolean reset = context.getBool("reset",false);
        printJSON(clt.post("/api/soa/setGroups?reset=" + reset, json));
    }

    private String getJSON(ParseContext context) throws IOException
    {
        String file = (String)context.getOption("file");
        // The -file option takes precedence; when it is set, the positional argument is ignored.
        if (file != null) {
            // File bytes are decoded with the platform default charset and are not trimmed, unlike
            // the argument text.
            return new String(CLISandBoxedFiles.load(this, file));
        }
        return context.getArgument("json").trim();
    }
}
