/*
 * Holds one parse outcome: option and argument values as string properties, plus the chosen
 * subcommand name, whose presence makes OptionParser run that subcommand.
 */
package com.dorsavia.util.argparse;

import com.dorsavia.util.HasProperties;

import java.util.Properties;

public class ParsingResult implements HasProperties {
    public final Properties options = new Properties();
    public String command;

    public Properties getProperties() {
        return options;
    }

    void setCommand(String cmd) {
        this.command = cmd;
    }

    public String getCommand() {
        return command;
    }

    public String toString() {
        return "ParsingResult[command=" + command + ", options=" + options.toString() + "]";

    }

    /**
     * Help also sets a command, but OptionParser runs help itself and returns before checking
     * this.
     */
    public boolean isExecutable() {
        return command != null;
    }
}
