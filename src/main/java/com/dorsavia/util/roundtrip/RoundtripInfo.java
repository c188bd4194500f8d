package com.dorsavia.util.roundtrip;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.BASerializer;
import com.dorsavia.util.Compare;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.util.Stringable;
import com.dorsavia.util.prof.CheckPoint;
import com.dorsavia.util.prof.DPI;
import com.dorsavia.util.prof.Profiler;
import com.dorsavia.util.prof.TimeInfo;

/**
 * This class combines two {@link TimeInfo} objects to calculate round-trip times
 * for a request-reply pair.
 * <p>The instances of this class may also be serialized without the assigned request object.
 *
 */
public class RoundtripInfo <R> implements Stringable {
	
	private final R req;
	private TimeInfo send;
	private TimeInfo recv;

    /**
     * One profiler shared by all instances. It is used only to stamp replies that arrive without
     * their own TimeInfo.
     */
    private static final Profiler PROF = new Profiler(PropertiesUtils.create(DPI.PRECISION, "both", DPI.TIME_INFO_CAPACITY, 2));
    private static final CheckPoint REPLY = new CheckPoint("Reply");
	
	/**
	 * An <i>optional</i> field naming the context which makes a REQ-REPLY pair.
	 */
	private String comment;
	
	/**
	 * Constructor
	 * @param req the request being sent
	 * @param out info object obtained just before the request is sent.
	 */
	public RoundtripInfo(R req, TimeInfo out){
		this.req = req;
		send = out;
	}

    /**
     * In the deserialized case, the corresponding TimeInfo objects will
     * be read to calculate intervals
     * @param comment name of the exchange
     * @param req request object (not serialized)
     * @param t1 the time of "send"
     * @param t2 the time of "reply"
     */
    public RoundtripInfo(String comment, R req, TimeInfo t1, TimeInfo t2){
        this.comment = comment;
        this.req = req;
        send = t1;
        recv = t2;
    }

    /**
     * Updates the send information for this round-trip info object. Called
     * when the message is sent into a communication channel.
     * @param ti the time information obtained in the thread sending out the request
     */
	public void updateSendInfo(TimeInfo ti){
		send = ti;
	}
	
	/**
	 * Updates the recv information for this round-trip info object. Called
	 * when the reply has been received.
	 * @param ti the time information obtained just after the response is received;
	 * if {@code null}, a new one is taken from the profiler and stamped
	 */
	public void updateReceiveInfo(TimeInfo ti){
        if (ti != null)
		    recv = ti;
        else {
            // A fresh info from the shared profiler, stamped with the Reply checkpoint.
            recv = PROF.getInfo();
            recv.addTimestamp(REPLY);
        }
	}

	/**
	 * Calculates the round-trip time of the message in milliseconds.
	 * @return the total time passed between {@link #send} and {@link #recv}
	 */
	public long getRoundtripMillis(){
		// -1 marks an incomplete pair. Example: send starting at 1000 ms and recv ending at 1012
		// ms give 12.
		if (send == null || recv == null)
			return -1;
        if (isComplete())
            return recv.getLast().getTime() - send.getFirst().getTime();
        else return -1;
	}

    /**
     * Calculates the partial request duration between the first and the last
     * measurements of the send part.
     * @return partial roundtrip time for the send part
     */
    public long getSendLatencyMicros(){
        // This is the spread of the send-side stamps. Example: first at 500 us and last at 740 us
        // give 240.
        if (send == null)
            return -1;
        else
            return send.getLast().getMicros() - send.getFirst().getMicros();
    }

    /**
     * Calculates the partial duration between the first and the last
     * measurements of the reply part.
     * @return partial roundtrip time for the reply part
     */
    public long getRecvLatencyMicros(){
        if (recv == null)
            return -1;
        else
            return recv.getLast().getMicros() - recv.getFirst().getMicros();
    }


    public R getRequest() {
		return req;
	}
	
	public StringBuilder append(final StringBuilder sb){
		if (comment != null)
			sb.append('[').append(comment).append("] ");
		// Example output: "[x] RT=12ms LS=240us LR=-1us".
		return sb.append("RT=").append(getRoundtripMillis()).append("ms LS=").append(getSendLatencyMicros()).
                append("us LR=").append(getRecvLatencyMicros()).append("us");
	}

	@Override
	public String toString(){
		return append(new StringBuilder(80)).toString();
	}

    public boolean isComplete(){
        return send != null && recv != null;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public TimeInfo getSendTimeInfo() {
        return send;
    }

    public TimeInfo getRecvTimeInfo() {
        return recv;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Provides serialization mechanism for intermediate class
     */
    public static class IO implements BASerializer<RoundtripInfo<?>>{
        private static TimeInfo.IO tio = new TimeInfo.IO();

        /**
         * Fields are read in the order write stores them: comment, send info, receive info. The
         * request is never serialized, so it is null after reading.
         */
        public RoundtripInfo<?> read(byte[] buf, int[] pos) {
            String comment = BAIO.readString(buf, pos);
            TimeInfo t1 = TimeInfo.readFrom(buf, pos);
            TimeInfo t2 = TimeInfo.readFrom(buf, pos);
            return new RoundtripInfo<Object>(comment, null, t1, t2);
        }

        public int write(byte[] buf, int pos, RoundtripInfo<?> obj) {
            int cur = pos;
            cur += BAIO.writeString(obj.getComment(), buf, cur);
            cur += tio.write(buf, cur, obj.getSendTimeInfo());
            cur += tio.write(buf, cur, obj.getRecvTimeInfo());
            // Returns the number of bytes written, not the new position.
            return cur - pos;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RoundtripInfo)) return false;
        if (obj == this) return true;
        RoundtripInfo<?> o = (RoundtripInfo<?>)obj;
        // The request object is not compared, so a deserialized copy can equal its source.
        return Compare.equals(comment, o.comment) && Compare.equals(recv, o.recv) && Compare.equals(send, o.send);
    }

    @Override
    public int hashCode() {
        // Hashes only the comment, which equal objects share. String.valueOf turns a null comment
        // into "null".
        return String.valueOf(comment).hashCode();
    }
}
