/*
 * Records each new client's id and identifier, one line per client, in a busIds-suffix.cap file.
 */
package com.dorsavia.ibus.srv.util;

import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.timer.ll.LLTimer;

import java.io.File;
import java.io.IOException;

public class BusIdHook extends AbstractIdMappingPrinter {

    public static final String BUS_IDS_PREFIX = "busIds";

    public BusIdHook(final File saveDir, final String suffix, final LLTimer timer) throws IOException {
        super(saveDir, BUS_IDS_PREFIX, suffix, timer);
    }

    public void onNewClient(final ClientSession client) {
        super.write(client.getId(), client.getIdentifier());
    }
}
