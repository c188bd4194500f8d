/*
 * A server hook that writes client and topic id mappings to two files in the same directory. Both
 * printers share the application's default timer for their delayed flushes, and disposing the hook
 * disposes both of them.
 */
package com.dorsavia.ibus.srv.util;

import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.ServerHook;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.appctx.AppContext;

import java.io.File;
import java.io.IOException;

public class RosettaHook extends ServerHook {

    private final BusIdHook busId;
    private final TopicIdHook topicId;

    public RosettaHook(final AppContext context, final File saveDir, final String suffix) throws IOException {
        final LLTimer timer = SharedTimer.getDefault(context);
        busId = new BusIdHook(saveDir, suffix, timer);
        topicId = new TopicIdHook(saveDir, suffix, timer);
    }

    @Override
    public void onNewClient(final ClientSession client) {
        busId.onNewClient(client);
    }

    @Override
    public void onNewTopic(final int topicId, final String prefix, final String subTopic) {
        // Example: the prefix "a." and the subtopic "b" give "a.b", while a null prefix leaves the
        // subtopic unchanged.
        final String topic = prefix == null ? subTopic : prefix.concat(subTopic);
        this.topicId.onNewTopic(topicId, topic);
    }

    @Override
    public void dispose() throws Exception {
        Dispose.dispose(busId, topicId);
    }
}
