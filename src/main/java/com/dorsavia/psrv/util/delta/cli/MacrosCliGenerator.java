/*
 * Emits "env macro" commands in three passes: deletions by macro id, updates keyed by the id in
 * each delta's before config, then additions. For updates and additions only the command head is
 * written here, and ConfigCliGenerator appends the properties in dash form with an empty prefix,
 * so nothing in this class ends those lines.
 */
package com.dorsavia.psrv.util.delta.cli;

import com.dorsavia.psrv.repo.EnvMacro;
import com.dorsavia.psrv.util.delta.ConfigDelta;
import com.dorsavia.psrv.util.delta.GenOptions;
import com.dorsavia.psrv.util.delta.MacrosDelta;

public class MacrosCliGenerator {

    private final MacrosDelta macros;
    private final StringBuilder out;
    private final GenOptions options;

    public MacrosCliGenerator(MacrosDelta macros, StringBuilder out, GenOptions options) {
        this.macros = macros;
        this.out = out;
        this.options = options;
    }

    public void generate() {
        for(EnvMacro macro : macros.diff.removed){
            out.append("env macro delete ").append(macro.getId()).append("\n");
        }
        for(ConfigDelta delta : macros.getUpdated()){
            out.append("env macro update -id ").append(delta.getBefore().getString("id"));
            new ConfigCliGenerator(delta, out, "", options).setUseDash(true).generate();
        }
        for(EnvMacro macro : macros.diff.added){
            out.append("env macro add");
            // An addition is expressed as a delta from a null before-state to the macro's full
            // config.
            ConfigDelta delta = new ConfigDelta(null, macro.asConfig());
            new ConfigCliGenerator(delta, out, "", options).setUseDash(true).generate();
        }
    }
}
