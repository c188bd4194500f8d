/*
 * Defines an XML request handler that runs on an event queue and answers through a future, plus a
 * helper that builds a one-element XML request. exec only schedules execute. execute must complete
 * the future itself, and anything it throws completes the future exceptionally.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.xml.XMLWriter;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public interface XMLRequest
{
    default
    CompletableFuture<String> exec(int peerId, Config req, EventQueue queue)
    {
        CompletableFuture<String> future = new CompletableFuture<>();
        queue.invokeLater(() -> {
            try {
                execute(peerId, req, future);
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    void execute(int peerId, Config req, CompletableFuture<String> future) throws Exception;

    static byte[] req(String name, Object... data)
    {
        try {
            XMLWriter xml = XMLWriter.get("UTF-8");
            xml.setPrintHeader(false);
            xml.startElement(name);
            // data alternates attribute names and values, so its length must be even, and a null
            // value drops that pair; for example, req("get", "id", 5, "tag", null) yields a get
            // element with only an id attribute of 5.
            for(int i = 0; i < data.length; i += 2)
                if( data[i+1] != null )
                    xml.addAttribute(data[i].toString(), String.valueOf(data[i+1]));
            xml.endElement();
            return xml.toString("UTF-8").trim().getBytes("UTF-8");
        } catch ( IOException e ) {
            throw new RuntimeException(e);
        }
    }
}
