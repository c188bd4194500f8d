/*
 * Decodes each published message as UTF-8 on the delivering thread, then runs the subclass
 * onPublish(String) on the given executor. Exceptions from that method are logged, not rethrown.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.dorsavia.ibus.PublishListener;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.concurrent.Executor;

public abstract class StringMessageListener implements PublishListener {
    private static final Log log = Logging.get(StringMessageListener.class);
    private final Executor queue;
    public StringMessageListener(Executor queue) {this.queue = queue;}
    @Override
    public void onPublish(int topic, byte[] msg, final int off, final int len, boolean isCopy) throws Exception {
        // Decoding before execute means the task holds only the String, not the caller's byte
        // range.
        final String s = new String(msg, off, len, "UTF-8");
        queue.execute(new Runnable() {
            @Override
            public void run() {
            try {
                onPublish(s);
            } catch(Exception e) {
                log.error(e, e);
            }
            }
        });
    }
    protected abstract void onPublish(String s) throws Exception;
}
