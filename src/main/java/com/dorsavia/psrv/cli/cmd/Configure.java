/*
 * Implements the local config command, which reads or changes one setting of the current
 * PsrvClient profile. Given only a parameter, it prints that setting's value. Given a value as
 * well, it dispatches on the parameter name to the matching profile setter.
 */
package com.dorsavia.psrv.cli.cmd;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.PsrvProfile;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ConfigException;
import com.dorsavia.psrv.cli.tool.InvalidUsageException;
import com.dorsavia.psrv.cli.tool.ParseContext;

public class Configure extends Command {

    public Configure() {
        super("config", false);
        setHelp("Get or set a parameter in current profile (host, port, useHttps)");
        addArgument("parameter");
        addArgument("value").setOptional(true);
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        // The cast requires this command's parent to be a PsrvClient.
        PsrvClient client = (PsrvClient) parent;
        PsrvProfile profile = client.getProfile();
        String parameter = context.getArgument("parameter");
        if (context.getArgumentCount() == 1) {
            try {
                println(profile.getProperty(parameter));
            }
            catch (IllegalArgumentException ignored) {
                throw new ConfigException("Unknown parameter: " + parameter);
            }
        } else {
            String value = context.getArgument("value");
            // Only host, port and useHttps can be set, and each value is passed to its setter as
            // the raw string. Any other name is a usage error.
            switch (parameter) {
                case "host":
                    profile.setHost(value);
                    break;

                case "port":
                    profile.setPort(value);
                    break;

                case "useHttps":
                    profile.setUseHttps(value);
                    break;

                default:
                    throw new InvalidUsageException(this, "Unknown parameter: " + parameter);
            }
        }
    }
    
}
