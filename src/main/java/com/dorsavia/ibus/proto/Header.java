package com.dorsavia.ibus.proto;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.IO;

import java.io.IOException;
import java.io.InputStream;

/**
 * Frame layout: 4-byte length prefix, delivery byte, 3-byte origin, 3-byte destination or topic,
 * then an optional 4-byte request id.
 */
public class Header  implements Delivery {
    /** 4 byte length prefix followed by the header **/
    public static final  int FRAME_LENGTH = 11;

    /** 1 byte delivery type, 3 byte origin, 3 byte destination **/
    public static final  int HEADER_LENGTH = 7;

    public static final  int HEADER_LENGTH_REQID = HEADER_LENGTH + 4;   // 1 byte delivery kind,3 byte origin,3 byte destination,4 byte request id
 	public static final   int OFFSET_DELIVERY = 0;
    /** deliveries: destination **/
    public static final  int OFFSET_DEST = 4;
    public static final        int OFFSET_TOPIC = OFFSET_DEST ;
    
    public static final  int OFFSET_ORIGIN = OFFSET_DELIVERY + 1; // requests: origin

    /** 5000000 bytes **/
    public final static int                      MAX_MSG_LENGTH = 5000000;

    /** number of bytes of the length prefix preceding the header in a frame */
    private static final int PREFIX = 4;

    /**
     * 15 bytes: prefix, header and request id.
     */
    private static final ThreadLocal<byte[]> REQ_RESP = new ThreadLocal<byte[]>(){
        protected byte[] initialValue() {
            return new byte[PREFIX + HEADER_LENGTH_REQID];
        }
    };
    /**
     * 12 bytes: prefix, header and one sysReq byte at index 11.
     */
    private static final ThreadLocal<byte[]> SYS_CALL = new ThreadLocal<byte[]>(){
        protected byte[] initialValue() {
            return new byte[HEADER_LENGTH+5];
        }
    };
    /**
     * 16 bytes: prefix, header, request id, and the sysReq byte at index 15.
     */
    private static final ThreadLocal<byte[]> CLT_SYS_RE = new ThreadLocal<byte[]>(){
        protected byte[] initialValue() {
            return new byte[PREFIX + HEADER_LENGTH_REQID+1];
        }
    };
    private static final ThreadLocal<byte[]> PLAIN = new ThreadLocal<byte[]>(){
        protected byte[] initialValue() {
            return new byte[FRAME_LENGTH];
        }
    };

    /**
     * A zero length returns null. Lengths above MAX_MSG_LENGTH throw before anything is allocated.
     */
    public static final byte[] readFrame(final InputStream in) throws IOException {
        final int len = IO.readInt(in);
        if (len==0) return null;
        if (len<0) throw new IOException("Negative msg length: "+len);
        if(len<=MAX_MSG_LENGTH){
            final byte[] buf = new byte[len];
            IO.readFully(in, buf);
            return buf;
        } else {
            throw new IOException("Msg too big: "+len+" > "+MAX_MSG_LENGTH);
        }
    }
    /**
     * Returns a thread-local frame buffer that is reused by the next call on
     * the same thread.
     */
    public static final byte[] reply(final int reqId, final int from, final int to, final boolean chained) {
        // Delivery is 35, or 51 when chained.
        return fill(REQ_RESP.get(), PEER_RESPONSE | (chained?FLAG_CHAINED:0), from, to, reqId);
    }
    /**
     * Returns a thread-local frame buffer that is reused by the next call on
     * the same thread.
     */
    public static final byte[] replyError(final int reqId, final int from, final int to) {
        return fill(REQ_RESP.get(), PEER_ERROR_RESPONSE, from, to, reqId);
    }
    /**
     * Returns a thread-local frame buffer that is reused by the next call on
     * the same thread.
     */
    public static final byte[] replyError(final int del, final int reqId, final int from, final int to) {
        return fill(REQ_RESP.get(), del, from, to, reqId);
    }
    /**
     * Returns a thread-local frame buffer that is reused by the next call on
     * the same thread.
     */
    public static final byte[] publish(final int from, final int topic){
        return fill(PLAIN.get(), PUBLISH_INT, from, topic);
    }
    /**
     * Returns a thread-local frame buffer that is reused by the next call on
     * the same thread.
     */
    public static final byte[] peer(final int from, final int to){
        return fill(PLAIN.get(), PEER, from, to);
    }
    /**
     * Returns a thread-local frame buffer that is reused by the next call on
     * the same thread.
     */
    public static final byte[] request(final int reqId, final int from, final int to){ // raw peer-request
        return fill(REQ_RESP.get(), PEER_REQUEST, from, to, reqId);
    }
    /**
     * Returns a thread-local frame buffer that is reused by the next call on
     * the same thread.
     */
    public static final byte[] request(final int deliv, final int reqId, final int from, final int to){ // raw peer-request
        return fill(REQ_RESP.get(), deliv, from, to, reqId);
    }
    /**
     * Returns a thread-local frame buffer that is reused by the next call on
     * the same thread.
     */
    public static final byte[] syscall(final byte sysReq, final int to){
        // Origin is always 0 here.
        return fill(SYS_CALL.get(), SYSTEM, 0, to, sysReq);
    }
    /**
     * Returns a thread-local frame buffer that is reused by the next call on
     * the same thread.
     */
    public static final byte[] clientsyscall(final byte sysReq, final int from, final int to ){
        return fill(SYS_CALL.get(), PEER | FLAG_CLIENT_SYSTEM, from, to, sysReq);
    }
    /**
     * Also returns the reused thread-local buffer. The request id goes to bytes 11..14 and sysReq
     * after it, the reverse of the argument order.
     */
    public static final byte[] cltsysreq(final int reqId, final byte sysReq, final int from, final int to){
        return fill(CLT_SYS_RE.get(),CLT_SYSREQ, from, to, sysReq, reqId);
    }
    /**
     * Returns a thread-local frame buffer that is reused by the next call on
     * the same thread.
     */
    public static final byte[] system(final int to){
        return fill(PLAIN.get(), SYSTEM, 0, to);
    }
    /**
     * Returns a thread-local frame buffer that is reused by the next call on
     * the same thread.
     */
    public static final byte[] header(final int del, final int from, final int to){
        return fill(PLAIN.get(), del, from, to);
    }
    
    /**
     * The builders never write the 4-byte prefix. The caller must set the length there, and a
     * reused buffer still holds the previous one. Ids are written as 3 bytes big-endian, so bits
     * above 24 are dropped: 0x012345 becomes 01 23 45.
     */
    private static byte[] fill(final byte[] buf, final int del, final int from, final int to){
        buf[PREFIX + OFFSET_DELIVERY    ] = (byte) del;
        buf[PREFIX + OFFSET_ORIGIN + 0] = (byte)(from >>> 16);
        buf[PREFIX + OFFSET_ORIGIN + 1] = (byte)(from >>>  8);
        buf[PREFIX + OFFSET_ORIGIN + 2] = (byte)(from >>>  0);
        buf[PREFIX + OFFSET_DEST + 0] = (byte)(  to >>> 16);
        buf[PREFIX + OFFSET_DEST + 1] = (byte)(  to >>>  8);
        buf[PREFIX + OFFSET_DEST + 2] = (byte)(  to >>>  0);
        return buf;
    }
    private static byte[] fill(final byte[] buf, final int del, final int from, final int to, final byte b){
        buf[PREFIX + OFFSET_DELIVERY    ] = (byte) del;
        buf[PREFIX + OFFSET_ORIGIN + 0] = (byte)(from >>> 16);
        buf[PREFIX + OFFSET_ORIGIN + 1] = (byte)(from >>>  8);
        buf[PREFIX + OFFSET_ORIGIN + 2] = (byte)(from >>>  0);
        buf[PREFIX + OFFSET_DEST + 0] = (byte)(  to >>> 16);
        buf[PREFIX + OFFSET_DEST + 1] = (byte)(  to >>>  8);
        buf[PREFIX + OFFSET_DEST + 2] = (byte)(  to >>>  0);
        buf[PREFIX + HEADER_LENGTH] = b;
        return buf;
    }
    private static byte[] fill(final byte[] buf, final int del, final int from, final int to, final int reqId){
        buf[PREFIX + OFFSET_DELIVERY    ] = (byte) del;
        buf[PREFIX + OFFSET_ORIGIN + 0] = (byte)(from >>> 16);
        buf[PREFIX + OFFSET_ORIGIN + 1] = (byte)(from >>>  8);
        buf[PREFIX + OFFSET_ORIGIN + 2] = (byte)(from >>>  0);
        buf[PREFIX + OFFSET_DEST + 0] = (byte)(  to >>> 16);
        buf[PREFIX + OFFSET_DEST + 1] = (byte)(  to >>>  8);
        buf[PREFIX + OFFSET_DEST + 2] = (byte)(  to >>>  0);

        // The request id is written as 4 bytes big-endian.
        buf[PREFIX + HEADER_LENGTH + 0] = (byte)(reqId >>> 24);
        buf[PREFIX + HEADER_LENGTH + 1] = (byte)(reqId >>> 16);
        buf[PREFIX + HEADER_LENGTH + 2] = (byte)(reqId >>>  8);
        buf[PREFIX + HEADER_LENGTH + 3] = (byte)(reqId >>>  0);
        return buf;
    }

    private static byte[] fill(final byte[] buf, final int del, final int from, final int to, final byte ex, final int reqid){
        buf[PREFIX + OFFSET_DELIVERY    ] = (byte) del;
        buf[PREFIX + OFFSET_ORIGIN + 0] = (byte)(from >>> 16);
        buf[PREFIX + OFFSET_ORIGIN + 1] = (byte)(from >>>  8);
        buf[PREFIX + OFFSET_ORIGIN + 2] = (byte)(from >>>  0);
        buf[PREFIX + OFFSET_DEST + 0] = (byte)(  to >>> 16);
        buf[PREFIX + OFFSET_DEST + 1] = (byte)(  to >>>  8);
        buf[PREFIX + OFFSET_DEST + 2] = (byte)(  to >>>  0);

        buf[PREFIX + HEADER_LENGTH + 0] = (byte)(reqid >>> 24);
        buf[PREFIX + HEADER_LENGTH + 1] = (byte)(reqid >>> 16);
        buf[PREFIX + HEADER_LENGTH + 2] = (byte)(reqid >>>  8);
        buf[PREFIX + HEADER_LENGTH + 3] = (byte)(reqid >>>  0);
        buf[PREFIX + HEADER_LENGTH + 4] = ex;
        return buf;
    }

    public static final boolean isError(final byte val){ return (val&FLAG_ERROR)!=0; }

    /**
     * FLAG_CHAINED, FLAG_REQUEST and FLAG_EXCEPTION are all bit 16, so isChained and isRequest
     * make the same test. An exception is bit 16 together with the error bit.
     */
    public static final boolean isException(final byte val){ return (val&FLAG_ERROR)!=0 && (val&FLAG_CHAINED )!=0; }

    public static final boolean isChained(final byte val){ return (val&FLAG_CHAINED )!=0; }

    /**
     * Indicates that an RPC is meant.
     */
    public static final boolean isRequest(final byte val){ return (val&FLAG_CHAINED )!=0; }

    public static final boolean isReply(final byte val){ return (val&FLAG_RESPONSE ) !=0; }

    /**
     * Bit 8 is also FLAG_MULTICAST; its meaning depends on the delivery kind.
     */
    public static final boolean isRPC(final byte val){
        return (val&FLAG_RPC)!=0;
    }
    
    public static final boolean isSystem(final byte val){
        // Only the low two bits count, so flags do not affect the result.
        return (val&Delivery.MASK_DELIVERY)==SYSTEM;
    }
    
    public static final boolean isPublish(final byte val){
        return (val&Delivery.MASK_DELIVERY)==PUBLISH_INT;
    }

    /**
     Get 3 byte destination at the right position in the message
     */
    public static final int getDestination(final byte[] buf, final int off){
        // off points at the delivery byte, just after the length prefix.
        return BAIO.readInt24(buf, off+OFFSET_DEST);
    }
    
    /**
     Get TOPIC at the right position in the message
     */
    public static final int getTopic(final byte[] buf, final int off){
        return BAIO.readInt24(buf, off+OFFSET_TOPIC);
    }

    /**
     Get ORIGIN at the right position in the message
     */
    public static final int getOrigin(final byte[] buf, final int off){
        return BAIO.readInt24(buf, off+OFFSET_ORIGIN);
    }

    /**
     Get request-id at the right position in the message
     */
    public static final int getRequestId(final byte[] buf, final int off) {
        return BAIO.readInt(buf, off+HEADER_LENGTH);
    }

    /**
     * Bit 4 is FLAG_CLIENT_SYSTEM.
     */
    public static boolean isCltSysReq(final byte b) { return (b & 4) != 0; }
    
}
