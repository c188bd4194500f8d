/*
 * Arms a one-shot LLTimer task that, once timeout milliseconds pass, logs a warning and closes the
 * given Closeable; closing the detector cancels the task. TCPConnector creates one before dialing
 * and closes it afterwards, so only a connect still pending at the deadline is cut off.
 */
package com.dorsavia.netutils.tcp.mplex;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.Task;

import java.io.Closeable;
import java.io.IOException;

final class TimeoutDetector implements Closeable {
    private static final Log log = 
        Logging.get(TimeoutDetector.class);  
    private final Task task;
    TimeoutDetector(LLTimer timer, final long timeout, final Closeable closeable){
        this.task = timer.scheduleIn(new Runnable(){
            @Override
            public void run(){
                log.warn("Closing socket because not connected after %dms",
                    timeout);
                Close.close(closeable);
            }
        },timeout);
    }
    @Override
    public void close() throws IOException{
        task.cancel();
    }

}
