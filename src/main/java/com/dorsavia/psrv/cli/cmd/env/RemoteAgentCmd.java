/*
 * Implements both remote start and remote stop of an agent in one class. The constructor flag
 * picks the command name, the help text and the URL built for the POST.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class RemoteAgentCmd extends Command{

    /**
     * Fixed at construction: true means start, false means stop.
     */
    private boolean start;

    public RemoteAgentCmd(boolean start) {
        super(start ? "start" : "stop", false);
        this.start = start;
        addArgument("id");
        setHelp("Remotely " + (start?"start" : "stop") + " an agent");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String id = context.getArgument("id");
        // An empty string is posted as the body, and the reply is read as text and printed.
        String result = clt.postAndGetString(Urls.AGENT_REMOTE(id, start), "");
        println(result);
    }

}
