/*
 * Handles the -profile NAME option by passing the word at the current position to setProfileName
 * on the PsrvClient, which is the parse context's command. The option is marked as disabled on the
 * server.
 */
package com.dorsavia.psrv.cli.opt;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.opt.DisabledOptionOnServer;
import com.dorsavia.psrv.cli.tool.Option;
import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.List;

@DisabledOptionOnServer
public class ProfileOption extends Option {

    public ProfileOption() {
        super( "profile" );
        addPrefix( "-profile" );
        setHelp( "Choose which PSRV profile to use" );
        addArgument( "NAME" );
    }

    @Override
    public int parse(ParseContext context, List<String> args, int pos) {
        PsrvClient client = (PsrvClient) context.getCommand();
        client.setProfileName( args.get( pos ), false );
        // Returning 1 tells the parser that NAME was consumed.
        return 1;
    }

}
