/*
 * Receives sequenced datagrams on its own thread and hands their payloads to a UDPListener
 * strictly in sequence order. Each datagram starts with a 4-byte header whose low 30 bits hold the
 * sequence number, and 4-byte datagrams are heartbeats announcing the sender's latest number.
 * Packets that arrive early are kept in pending, and their gaps are requested through the
 * UDPController on a background worker. Resent packets return through handleMissingPacket and
 * drain pending. Chains are reassembled into one buffer, and the controller is acknowledged every
 * ackEvery delivered packets. setController and setListener must be called before startMainLoop.
 */
package com.dorsavia.ibus.udp;

import com.dorsavia.ibus.udp.socket.UDPSocket;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.SocketUtils;
import com.dorsavia.util.AsyncObjectHandler;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.IntHashMap2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

public class UDPInput {

	private static final Log log = Logging.get(UDPInput.class);

	/**
	 * Largest distance ahead of seqnum at which an early packet is still kept in pending.
	 */
	private int maxAdvance = 20000;

	/**
	 * handleMissingPacket treats a resent packet more than this far from seqnum as corrupt and
	 * throws.
	 */
	private static final int SAFETY_NET = 100000;
	
	private static final int POS_SEQNUM = 0;
	
	protected final UDPSocket socket;

	private final byte[] buffer;
	protected final DatagramPacket packet;
	/**
	 * Last sequence number delivered in order; the next expected one is seqnum + 1.
	 */
	protected int seqnum;
	/**
	 * Lowest sequence number not yet rerequested; a value at or below seqnum means nothing is
	 * outstanding.
	 */
	private int minReqSeqnum;
	private UDPController controller;
	/**
	 * Out-of-order packets keyed by sequence number, each a private copy that includes its header.
	 */
	private final IntHashMap2<byte[]> pending = new IntHashMap2<byte[]>(512);
	private UDPListener listener;
	private int lastAck;
	private int ackEvery = 70;

	private long totalUsefulPackets;
	private long totalHeartbeats;
	private long totalBytes;
	private int reqPackets;

	private String name = "UDPInput";

	protected boolean closed;

	/**
	 * bigbuf, biglen and bigpos describe the chain being reassembled: the bytes so far, the
	 * announced total and the count filled.
	 */
	private byte[] bigbuf;

	private int biglen;

	private int bigpos;

	private final AsyncObjectHandler<Runnable> worker;

	private int gaps;

	public UDPInput(final UDPSocket s, final int port, int bufferSize) {
		socket		= s;
		buffer		= new byte[bufferSize];
		packet 		= new DatagramPacket(buffer, bufferSize);
		
		// Runs rerequests and asynchronous acknowledgements on a separate thread, outside the
		// receive loop and outside this object's lock.
		worker = new AsyncObjectHandler<Runnable>("Rerequests",1000000) {
			@Override
			protected void handle(Runnable obj) throws Exception {
				obj.run();
			}
		};
	}

	public void readPacket() throws IOException {
		// The same buffer is reused for every receive, so anything kept beyond this call must be
		// copied.
		socket.receive(packet);
		int newSeqnum = BAIO.readInt(buffer, POS_SEQNUM) & MH2.MASK_SEQNUM;
		// A datagram of exactly header length has no payload and is treated as a heartbeat;
		// handleHeartbeat takes the lock itself.
		if(packet.getLength() == 4){
			totalHeartbeats++;
			handleHeartbeat(newSeqnum);
			return;
		}
		if(log.isDebugEnabled()){
			log.debug("Read packet #"+newSeqnum+" seqnum = "+seqnum+" minReq = "+minReqSeqnum);
		}
		synchronized (this) {
			// These counters are updated before the duplicate check, so they include old and early
			// packets.
			totalUsefulPackets++;
			totalBytes += packet.getLength();
			if(newSeqnum <= seqnum)return;//Old packet , can still occur during resend
			if(newSeqnum > seqnum +1 ){
				//new packet does affect our receiver state -> do not increase seqnum and request back
				
				if(newSeqnum-seqnum > maxAdvance){
					//Too far ahead . do nothing
					log.warn("Skipping packet "+newSeqnum+" too far ahead (cur="+seqnum+")");
				}else{
					//store because of later use
					pending.put(newSeqnum, clonePacket(packet.getLength()));
				}
				// The rerequest is issued even when the packet was too far ahead to store.
				checkSendRerequest(newSeqnum);
				return;
			}
			seqnum = newSeqnum;
			// The listener gets the shared receive buffer, which the next receive overwrites.
			handlePacketInSequence(buffer, 0, packet.getLength(), false);
			deliverPending(false);
		}
		
		
	}
	/**
	 * Delivers the buffered packets that now follow in sequence.
	 */
	private void deliverPending(boolean async) {
		byte[] next;
		// Example: with seqnum 10 and packets 11, 12 and 14 pending, this delivers 11 and 12 and
		// then stops, leaving 14.
		while((next = pending.remove(seqnum + 1)) != null){
			seqnum++;
			handlePacketInSequence(next, 0, next.length, async);
		}
	}
	private void handlePacketInSequence(byte[] buffer, int off, int len, boolean async) {
		// Dispatches on the top two header bits: 00 is a standalone message, 10 starts a chain,
		// and any other value continues one.
		if(MH2.isNormal(buffer[off])) {
			listener.onData(buffer,off+MH2.LENGTH,len-MH2.LENGTH,false);
		}else if (MH2.isFirst(buffer[off])){
			handleFirst(buffer,off,len);
		}else{
			handleContinuation(buffer,off,len);
		}
		checkAcknowledge(async);
	}
	private void handleFirst(byte[] buffer, int off, int length) {
		if(log.isDebugEnabled())log.debug("Received first packet in a chain: seqnum="+seqnum);
		// The first packet carries a 4-byte total length after the header, and its own payload
		// follows that length.
		int total = BAIO.readInt(buffer, off+MH2.LENGTH);
		int len = length - MH2.LENGTH - 4;
		if (len < 0 || total < len) {
			log.warn("Discarding chain starting at seqnum="+seqnum+": invalid length "+total);
			bigbuf = null;
			bigpos = 0;
			biglen = 0;
			return;
		}
		// Any chain already in progress is dropped here without delivery.
		biglen = total;
		// the buffer grows as the chain arrives, up to the announced length
		bigbuf = new byte[len];
		System.arraycopy(buffer, off+MH2.LENGTH + 4, bigbuf, 0, len);
		bigpos = len;
		
	}
	private void handleContinuation(byte[] buffer, int off, int length) {
		
		if (bigbuf == null) {
			log.warn("Discarding continuation packet without chain start: seqnum="+seqnum);
			return;
		}
		// Takes no more than the chain still needs; len is negative only for a packet shorter than
		// the header.
		int len = Math.min(biglen - bigpos,length - MH2.LENGTH);
		if (len < 0) {
			log.warn("Discarding invalid continuation packet: seqnum="+seqnum);
			return;
		}
		if(log.isDebugEnabled())log.debug("Received continuation packet in a chain: seqnum="+seqnum+" reading "+len+" bytes");
		if (bigbuf.length < bigpos + len) {
			// Doubles the buffer but caps it at biglen, so a finished chain's array is exactly
			// biglen long. For example, 1392 bytes filled plus 1396 more needs 2788, which beats
			// the doubled 2784, so the new size is 2788. The long arithmetic keeps the doubling
			// from overflowing an int.
			long grown = Math.max((long) bigpos + len, 2L * bigbuf.length);
			bigbuf = Arrays.copyOf(bigbuf, (int) Math.min(biglen, grown));
		}
		System.arraycopy(buffer, off+MH2.LENGTH, bigbuf, bigpos, len);
		bigpos += len;
		if(bigpos == biglen){
			// The finished array is handed over and the state is cleared, so the listener may keep
			// the array.
			listener.onData(bigbuf,0,biglen,true);
			bigbuf = null;
			bigpos = 0;
			biglen = 0;
		}
		
	}

	private final void checkSendRerequest(final int newSeqnum) throws IOException {
		// Example: seqnum is 10 and packet 14 arrives, so minReqSeqnum becomes 11, 11 to 13 are
		// requested and it moves to 15. A following 15 only moves it to 16, while 17 then requests
		// 16 alone.
		if(minReqSeqnum <= seqnum)minReqSeqnum = seqnum + 1;
		else if (newSeqnum == minReqSeqnum){
			minReqSeqnum = newSeqnum + 1;
		}
		
		if(newSeqnum >= minReqSeqnum){
			// check whether some missed
			log.warn("Gap detected: missed messages between "+minReqSeqnum+" - "+(newSeqnum-1));
			gaps++;
			rerequest(minReqSeqnum,newSeqnum-1);
			// The requested range is inclusive, so it counts newSeqnum - minReqSeqnum packets.
			reqPackets += (newSeqnum-minReqSeqnum);
			minReqSeqnum = newSeqnum + 1;
		}
	}

	private void rerequest(final int from,final int to) {
		// The controller is called on the worker thread; after close, a failed request stops the
		// worker instead of being logged.
		worker.push(
			new Runnable() {
				@Override
				public void run() {
					try{
						if(!closed)controller.rerequest(from,to); 
					}catch(IOException e){
						if(!closed)log.error(e,e);
						else worker.kill(true);
					}
				}
			}
		);
		
	}

	/**
	 * Check whether we have missed some data
	 * 
	 * @param last
	 * @throws IOException
	 */
	private final void handleHeartbeat(int last)
			throws IOException {
		
		synchronized (this) {
			
			// The heartbeat carries the sender's latest number, so a lost tail with no later data
			// still gets requested; for example, seqnum 10 and heartbeat 13 request 11 to 13.
			if(last > seqnum){
				
				if(minReqSeqnum <= seqnum)minReqSeqnum = seqnum + 1;
				if(last >= minReqSeqnum){
					//request
					if(log.isDebugEnabled())log.debug("HB: Gap detected: missed messages between "+minReqSeqnum+" - "+last);
					rerequest(minReqSeqnum,last);
					reqPackets += (last+1-minReqSeqnum);
					minReqSeqnum = last + 1;
				}
			}
		}
	}

	private void checkAcknowledge(boolean async) {
		// With the default of 70 and lastAck 0, acknowledgements go out at 70, 140 and so on.
		if(!closed && seqnum - lastAck >= ackEvery){
			// The resend path queues acknowledgements on the worker, while the receive loop calls
			// the controller directly with the lock held.
			if(async){
				asyncAcknowledge(seqnum);
			}else{
				controller.acknowledge(seqnum);
			}
			lastAck = seqnum;
		}
	}
	private void asyncAcknowledge(final int seq) {
		worker.push(new Runnable() {

			@Override
			public void run() {
				controller.acknowledge(seq);
			}
			
		});
	}
	private final byte[] clonePacket(int size) {
		byte[] copy = new byte[size];
		System.arraycopy(buffer, 0, copy, 0, copy.length);
		return copy;
	}
	/**
	 * Takes a resent packet whose 4-byte header sits just before offset, and length counts the
	 * payload only. A packet that is not next is stored if it is ahead and dropped if it is old.
	 */
	public synchronized void handleMissingPacket(int seq,byte[] buf, int offset, int length, boolean isCopy) {
		totalBytes += length;
		if(seq != seqnum+1){
			
			if(Math.abs(seq-seqnum) > SAFETY_NET){
				log.fatal("Received seqnum "+seq+" while at "+seqnum+": corrupt data??");
				throw new RuntimeException("Corrupt data");
				
			}else{
				log.warn("Missed #"+seq+" at "+seqnum+" add to pending");
			}
			
			if(seq > seqnum){
				// keep a copy of the packet including its header
				pending.put(seq, Arrays.copyOfRange(buf, offset - MH2.LENGTH, offset + length));
			}
			return;// packet not in sequence
		}else{
			if(log.isDebugEnabled())log.debug("Packet "+seq+" ok");
			seqnum = seq;
			// Resends are delivered with async set, so their acknowledgements go through the
			// worker.
			handlePacketInSequence(buf,offset - MH2.LENGTH, length + MH2.LENGTH,true);
			
			checkAcknowledge(true);
			// resynced. read following packets as well
			deliverPending(true);
			// An empty pending map means every known gap is closed.
			if(pending.size() == 0){
				log.warn("Resynchronized at "+seqnum);
				checkAcknowledge(true);
			}else{
				if(log.isDebugEnabled())log.debug("Packet "+(seqnum+1)+" still missing");
			}
		}
		
	}
	public synchronized void handleMissingPacket(byte[] buf, boolean isCopy) {
		
		// Reads the sequence number from the header at the start of buf and passes on the payload
		// after it.
		handleMissingPacket(BAIO.readInt(buf, POS_SEQNUM) & MH2.MASK_SEQNUM, buf,MH2.LENGTH,buf.length-MH2.LENGTH,isCopy);
		
	}

	
	
	/**
	 * The loop ends on close or on the first exception from a receive or a listener call.
	 */
	public void startMainLoop() {
		if(controller == null)throw new IllegalStateException("No controller is set.");
		if (listener == null) {
			throw new IllegalArgumentException("No listener");
		}
		Thread th = new Thread(name) {
			@Override
			public void run() {
			
				try {
					
					for(;;){
						if(closed)break;
						readPacket();
					}
					
				} catch(SocketException sex){
					// close() closes the socket, which ends a blocked receive with a
					// SocketException; it is logged only if not closed.
					if(!closed && log.isDebugEnabled()) log.debug(sex);
				}catch (Exception e) {
					if(!closed)log.error(e);
					
				}

			}
		};
		th.setPriority(Thread.MAX_PRIORITY);
		th.start();
	}

	public void setController(UDPController ctrl) {
		this.controller = ctrl;
	}

	public void setListener(UDPListener listener) {
		this.listener = listener;
	}

	public void setAckEvery(int packets) {
		this.ackEvery = packets;
	}
	
	public void setReceiveBufferSize(int size) {
		// Applies only when the socket is a DatagramSocket; otherwise the call does nothing.
		if(socket instanceof DatagramSocket){
			SocketUtils.setReceiveBufferSize((DatagramSocket)socket, size);
		}
	}
	
	public double getMissRatio() {
		// Before any useful packet arrives this is NaN, or Infinity if heartbeats already caused
		// requests.
		return reqPackets / (double) totalUsefulPackets;
	}

	/**
	 * sets the next expected seqnum  (for example, when switching to trouble status)
	 * @param seqnum
	 */
	public void setNextSeqNum(int seqnum) {
		if(log.isDebugEnabled())log.debug("Setting next expected seqnum = "+seqnum);
		// Stores one less because seqnum holds the last delivered number.
		this.seqnum = seqnum - 1;
	}
	
	public void close() {
		// The flag is set first so that exceptions caused by closing, in the loop and in the
		// worker, are not logged.
		closed = true;
		socket.close();
		Dispose.dispose(controller);
		worker.kill(true);
	}
	
	public void resetStats() {
		// The gap count is kept.
		totalHeartbeats = 0;
		totalUsefulPackets = 0;
		totalBytes = 0;
		reqPackets = 0;
	}
	
	public void setMaxAdvance(int maxAdvance) {
		this.maxAdvance = maxAdvance;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public long getPacketCount() {
		return totalHeartbeats+totalUsefulPackets;
	}
	
	public long getByteCount() {
		return totalBytes;
	}
	
	public int getMaxPacketSize() {
		return buffer.length;
	}
	
	public String getStats() {
		// Requested packets are added to received ones, and heartbeats are not counted.
		return String.format("Received %d messages for a total of %d bytes.", totalUsefulPackets+reqPackets,totalBytes);
	}
	public int getGapCount() {
		return gaps;
	}

	
	

}
