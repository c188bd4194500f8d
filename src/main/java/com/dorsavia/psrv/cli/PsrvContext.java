/*
 * ParseContext that PsrvClient.createExecContext returns; it adds no behavior of its own.
 */
package com.dorsavia.psrv.cli;

import com.dorsavia.psrv.cli.tool.ParseContext;

public class PsrvContext extends ParseContext {
    public PsrvContext(PsrvClient command, ParseContext parent) {
        super(command, parent);
    }
}
