/*
 * Routes one ibus message to a DataListener by its delivery byte: a set chained bit means a
 * request, plain PEER means peer data, plain PUBLISH_INT means a topic publish, and anything else
 * throws. The two crack variants differ only in where header and body lie.
 */
package com.dorsavia.ibus.proto;

import com.dorsavia.ibus.DataListener;

public class MsgCracker {

    private static final int LEN = Header.HEADER_LENGTH;

    public static final void crack(final byte[] buf, final DataListener lis, final int off, final int len, final boolean isCopy) throws Exception{
        // Tested before the equality checks, so any delivery with bit 16 set lands here; the body
        // follows the 7-byte header and 4-byte request id, e.g. off 0, len 20 gives body at 11,
        // length 9.
        if((buf[off ] & Delivery.FLAG_CHAINED )!=0){
            final int reqId = Header.getRequestId(buf, off);
            final int origin = Header.getOrigin(buf, off)       ;
            lis.onRequest(reqId, origin, buf, off+LEN + 4, len - LEN - 4, isCopy);
        } else if (buf[off ] == Delivery.PEER){
            final int origin = Header.getOrigin(buf, off);
            lis.onData(origin, buf, off+LEN, len-LEN, isCopy);
        } else if (buf[off ] == Delivery.PUBLISH_INT) {
            final int subject = Header.getTopic(buf, off);
            lis.onPublish(subject, buf, off+LEN, len-LEN, isCopy);
        } else {
            throw new RuntimeException("unsupported delivery type: "+buf[off]);
        }
    }
    public static final void crack(final byte[] header, final DataListener lis, final byte[] buf, final int off, final int len, final boolean isCopy) throws Exception{
        // Header starts at index 4, after the length prefix; the body is already separate, so off
        // and len pass unchanged.
        if((header[4 ] & Delivery.FLAG_CHAINED )!=0){
            final int reqId = Header.getRequestId(header, 4);
            final int origin = Header.getOrigin(header, 4);
            lis.onRequest(reqId, origin, buf, off, len, isCopy);
        } else if (header[4 ] == Delivery.PEER){
            final int origin = Header.getOrigin(header, 4);
            lis.onData(origin, buf, off, len, isCopy);
        } else if (header[4 ] == Delivery.PUBLISH_INT) {
            final int subject = Header.getTopic(header, 4);
            lis.onPublish(subject, buf, off, len, isCopy);
        } else {
            throw new RuntimeException("unsupported delivery type: "+header[4]);
        }
    }
}
