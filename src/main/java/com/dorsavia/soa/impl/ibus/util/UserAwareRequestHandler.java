/*
 * Strips an optional user header from incoming requests and passes the rest to a wrapped handler,
 * reporting the header's user id and login to a callback. A request whose first int equals MAGIC
 * is treated as carrying the header. Any other request, and all plain data, passes through
 * unchanged.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.dorsavia.ibus.DataHandler;
import com.dorsavia.io.BAIO;

public class UserAwareRequestHandler extends DataHandler {
    public static final int MAGIC = 0xAFBFCFDF;
    private final AbstractRequestHandler handler;
    private final UserConsumer userConsumer;

    public UserAwareRequestHandler(AbstractRequestHandler handler, UserConsumer userConsumer) {
        this.handler = handler;
        this.userConsumer = userConsumer;
    }

    @Override
    public void onData(int peerId, byte[] pData, int offset, int length, boolean isCopy) throws Exception {
        handler.onData(peerId, pData, offset, length, isCopy);
    }

    @Override
    public void onRequest(int pReqId, int peerId, byte[] pData, int offset, int length, boolean isCopy) throws Exception {
        // pos is a one-element array, so each BAIO read advances the same cursor.
        int[] pos = new int[] {offset};
        if (BAIO.readInt(pData, pos) == MAGIC) {
            int msgLen = BAIO.readInt(pData, pos);
            // msgLen counts bytes from the start of the header, so skipping it leaves offset and
            // length on the wrapped payload. The pos cursor stays separate and still reads the id
            // and login.
            offset += msgLen;
            length -= msgLen;
            int id = BAIO.readInt(pData, pos);
            String login = BAIO.readString(pData, pos);
            userConsumer.accept(id, login);
        }
        handler.onRequest(pReqId, peerId, pData, offset, length, isCopy);
    }

    public interface UserConsumer {
        void accept(int userId, String login);
    }
}
