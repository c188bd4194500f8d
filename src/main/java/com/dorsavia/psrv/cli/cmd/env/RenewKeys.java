/*
 * Implements renewKeys, a single body-less POST asking the server to generate new
 * password-encryption keys.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
public class RenewKeys extends Command{

    RenewKeys() {
        super("renewKeys", false);
        setHelp("Generate keys for password encryption. This will modify all configurations containing passwords.");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        // Whatever the server replies is discarded, so the command prints nothing on success.
        clt.post("/api/env/renewKeys", null);
    }

}
