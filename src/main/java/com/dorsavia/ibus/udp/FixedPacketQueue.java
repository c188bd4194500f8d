/*
 * Keeps a ring of preallocated datagrams for sent packets until they are acknowledged, so any
 * packet still in the ring can be resent by its sequence number. getNewPacket numbers packets from
 * 1 upward. It throws CongestionException once the unacknowledged window fills the capacity, and
 * slows the caller down near that limit. acknowledge moves the window's start past the
 * acknowledged number. A firstSeqNum of -1 marks an empty or inactive window, and activate or
 * deactivate switches whether acknowledgements and the limit apply.
 */
package com.dorsavia.ibus.udp;

import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public class FixedPacketQueue implements PacketQueue{
	private static final Log log = Logging.get(FixedPacketQueue.class);
	private final int capacity;
	private DatagramPacket[] packets;
	private int nextSeqNum = 0;
	/**
	 * Oldest unacknowledged sequence number, or -1 when nothing is tracked; the window size is
	 * nextSeqNum - firstSeqNum + 1.
	 */
	private int firstSeqNum = -1;
	private boolean active = true;

	private final int throttleLimit;
	
	public FixedPacketQueue(InetAddress addr, int port, int capacity, int bufSize) {
		this.capacity	= capacity;
		packets			= new DatagramPacket[capacity];
		
		// For example, capacity 1000 and bufSize 1400 log 1367.1875 kb; the int product is
		// computed before the division.
		log.info("Allocating space for unacknowledged packets: "+capacity+" * "+bufSize+"b = "+((capacity*bufSize) / 1024.0)+" kb");
		
		for (int i = 0; i < capacity; i++) {
			// 2 leading bytes reserved for the length written on resend
			packets[i] = new DatagramPacket(new byte[bufSize+2], 2, bufSize, addr, port);
		}
		
		//Throttle the publisher when 95% of the queue capacity is reached
		throttleLimit = (int) (capacity * 0.95);
	}
	
	@Override
	public synchronized void acknowledge(int seq) {
		if(log.isDebugEnabled())log.debug("ack "+seq);
		if(!active)return;
		// Acknowledgements below the window are stale duplicates and are ignored.
		if(firstSeqNum == -1 || seq < firstSeqNum) {
			return;
		}
		if(seq > nextSeqNum) {
			throw new IllegalArgumentException("Invalid seqnum "+seq+" while state = ["+firstSeqNum+"; "+nextSeqNum+"]");
		}
		// Sets firstSeqNum to seq + 1, which acknowledges every packet up to and including seq;
		// for example, window [3; 5] acknowledged at 4 leaves [5; 5].
		firstSeqNum += seq - firstSeqNum + 1;
	}
	
	@Override
	public synchronized void deactivate() {
		firstSeqNum = -1;
		active = false;
	}
	
	@Override
	public synchronized void activate() {
		// in deactive state, the change in nextSeqNum is ignored
		// so the earliest possible number to acknowledge is the once that
		// comes next
		firstSeqNum = nextSeqNum;
		active		= true;
	}
	
	private int toIndex(int seq) {
		// Sequence numbers that are capacity apart share a slot; the capacity check in
		// getNewPacket keeps the window within one lap of the ring.
		return seq % capacity;
	}
	
	@Override
	public int getCapacity() {
		return capacity;
	}
	
	// yield or back off if publisher is too fast
	private void throttle() {
		int idx = nextSeqNum;
		// The choice is keyed on the sequence number, so in each run of 50 packets this sleeps 10
		// ms once, sleeps 1 ms four times and yields five times.
		if (idx % 50 == 0) {
			// sleep 10 ms on every 50-th packet
			pause(10);
		} else if (idx % 10 == 0) {
			// otherwise sleep 1 ms on every 10-th
			pause(1);
		} else if (idx % 5 == 0) {
			// otherwise yield every 5-th
			Thread.yield();
		}
	}

	private void pause(long duration) {
		try {
			Thread.sleep(duration);
		} catch (InterruptedException e) {
			//ignored
		}
	}

	@Override
	public void resendPacket(int seqnum, MissedPacketHandler handler) throws IOException {
		DatagramPacket packet = packets[toIndex(seqnum)];
		byte[] buf = packet.getData();
		// Writes the datagram's current length into the two reserved leading bytes, so the handler
		// gets a length-prefixed buffer starting at offset 0 that is length + 2 bytes long.
		BAIO.writeShort(packet.getLength(), buf, 0);
		if(log.isDebugEnabled())log.debug("resend packet #"+seqnum);
		handler.receiveMissedPacket(seqnum, buf, 0, packet.getLength()+2,false,true);
	}

	@Override
	public void dispose() {
		packets	= null;
	}

	public synchronized int size() {
		return firstSeqNum == -1 ? 0 : (nextSeqNum - firstSeqNum + 1);
	}

	@Override
	public void ensureNotFull()
			throws CongestionException {
		// Same capacity test as getNewPacket, but it takes no monitor and does not advance the
		// counter.
		if(firstSeqNum != -1) {
			int size = (nextSeqNum - firstSeqNum + 1);
			if (size >= capacity) {
				throw new CongestionException("congestion after seqnum "+nextSeqNum);
			}
		}
		
	}
	
	@Override
	public synchronized DatagramPacket getNewPacket() throws CongestionException {
		if(firstSeqNum != -1) {
			int size = (nextSeqNum - firstSeqNum + 1);
			if (size >= capacity) {
				throw new CongestionException("congestion after seqnum "+nextSeqNum);
			}
			// With capacity 1000 the limit is 950, so throttling starts when 950 packets await
			// acknowledgement, and the exception comes at 1000.
			if(size >= throttleLimit)throttle();
		}
		// Numbers start at 1 because nextSeqNum begins at 0; while inactive the window stays
		// unset, so no limit applies.
		nextSeqNum++;
		if(firstSeqNum == -1 && active)firstSeqNum = nextSeqNum;
		
		
		return packets[toIndex(nextSeqNum)];
	}
	
	public int getCurrentSeqNum() {
		return nextSeqNum;
	}

	@Override
	public void packetSent(int size) {
		
	}

}
