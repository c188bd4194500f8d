/*
 * Base class for agent commands identified by a numeric id. A subclass overrides exec0 for one-way
 * commands or query0 for request-reply commands; the defaults throw. exec and query decode the
 * argument object from the buffer at the given offset with BASerialization. query then encodes the
 * result into a byte array. execUnshifted skips one leading byte before calling exec and logs the
 * label and duration of each call.
 */
package com.dorsavia.agent.common;

import com.dorsavia.fmk2.util.ThrowingRunnable;
import com.dorsavia.io.BASerialization;
import com.dorsavia.io.Serialization;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.ByteArrayOutputStream;

public abstract class Command<P> {

    private final static Log log = Logging.get(Command.class);


    public final P parent;

    public final String name;

    public final int id;

    /**
     * When set, query0 must return a byte[] that is copied to the reply as is; any other type
     * fails the cast in query.
     */
    protected boolean useCustomSerialization;

    public Command(P parent, String name, int id) {
        this.parent = parent;
        this.name = name;
        this.id = id;
    }


    /**
     * Measures wall-clock milliseconds. If the runnable throws, the exception propagates and no
     * time is returned.
     */
    static long time(ThrowingRunnable r){
        long time = System.currentTimeMillis();
        r.run();
        return System.currentTimeMillis() - time;
    }

    /**
     * Drops one leading byte: off 0 with len 10 becomes exec(buf, 1, 9).
     */
    public void execUnshifted(byte[] buf, int off, int len) throws Exception {

        String cmd = CSConst.toString(id);
        log.debug("Executing %s", cmd);
        long time = time(() -> {
            exec(buf, off + 1, len - 1);
        });

        // Labels containing MONITOR get no completion log line.
        if(!cmd.contains("MONITOR"))
            log.debug("Executed %s in %dms", cmd, time);
    }

    public void exec(byte[] buf, int off, int len) throws Exception {
        // len is not passed on; the reader starts at off and consumes as much as the encoded
        // object needs.
        Object args = BASerialization.readObject(buf, new int[] {off});
        exec0(args);
    }

    public byte[] query(byte[] buf, int off, int reqLen) throws Exception {

        Object req = BASerialization.readObject(buf, new int[] {off});

        // Starts with a 32 KiB capacity, which grows if the reply is larger.
        ByteArrayOutputStream out = new ByteArrayOutputStream(32 * 1024);

        String cmd = CSConst.toString(id);
        log.debug("Executing %s %s", cmd, req);
        long millis = time(() -> {
            Object res = query0(req);
            if(useCustomSerialization){
                out.write((byte[]) res);
            }else{
                Serialization.serialize(res, out);
            }
        });

        log.debug("Executed query %s in %dms", cmd, millis);
        return out.toByteArray();
    }

    protected Object query0(Object req) throws Exception {
        throw new RuntimeException("Not implemented");
    }

    protected byte[] exec0(Object args) throws Exception {
        throw new RuntimeException("Not implemented");
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

}
