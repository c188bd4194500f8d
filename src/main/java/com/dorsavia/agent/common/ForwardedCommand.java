/*
 * A Command that passes its raw buffer to an optional ForwardSink after local execution.
 */
package com.dorsavia.agent.common;

public abstract class ForwardedCommand<P> extends Command<P> {

    private ForwardSink fwd;

    public ForwardedCommand(P parent, String name, int id) {
        super(parent, name, id);
    }

    @Override
    public void execUnshifted(byte[] buf, int off, int len) throws Exception {
        // If local execution throws, nothing is forwarded. The sink gets the original off and len,
        // including the leading byte.
        super.execUnshifted(buf, off, len);

        if(fwd != null)
            fwd.exec(buf, off, len);
    }

    public void setForward(ForwardSink fwd){
        this.fwd = fwd;
    }

}
