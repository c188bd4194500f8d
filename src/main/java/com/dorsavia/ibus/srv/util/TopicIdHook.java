/*
 * Records each new topic id with its full topic name as one line in a topicIds-suffix.cap file.
 */
package com.dorsavia.ibus.srv.util;

import com.dorsavia.timer.ll.LLTimer;

import java.io.File;
import java.io.IOException;

public class TopicIdHook extends AbstractIdMappingPrinter {

    public static final String TOPIC_IDS_PREFIX = "topicIds";

    public TopicIdHook(final File saveDir, final String suffix, final LLTimer timer) throws IOException {
        super(saveDir, TOPIC_IDS_PREFIX, suffix, timer);
    }

    public void onNewTopic(final int topicId, final String topic) {
        super.write(topicId, topic);
    }
}
