/*
 * Checks that length-prefixed frames cut into irregular chunks reach a listener intact and in
 * order through the default data buffer and both async buffer implementations. It also checks that
 * AsyncOutputStream passes on every byte written in odd-sized slices. A second test feeds
 * AsyncBuffer2 a frame larger than its 1024-byte capacity. FrameListener consumes only whole
 * frames and reports how many bytes it used, so the buffer must keep the unconsumed tail and
 * present it again with later data.
 */
package com.dorsavia.netutils.ioread;

import com.dorsavia.io.BAIO;
import com.dorsavia.netutils.io.AsyncOutputStream;
import com.dorsavia.netutils.io.JitterInputStream;
import com.dorsavia.netutils.tcp.DPI;
import com.dorsavia.util.HasProperties;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class BufferedReadersTest {

	/** Length-prefixed frames; a frame split across reads is left in the buffer until complete. */
	static class FrameListener implements ReaderListener {
		/**
		 * Synchronized because the IO or executor thread adds while the test thread polls size and
		 * compares.
		 */
		final List<String> got = Collections.synchronizedList(new ArrayList<>());

		/**
		 * Returns the number of bytes consumed, never part of a frame. For example, with 5 bytes
		 * left and a header announcing 10, the loop stops and those 5 bytes are not counted.
		 */
		public int onData(InputReader r, byte[] buf, int off, int len) {
			int pos = off;
			// At least two bytes are needed to read the length header.
			while (off + len - pos >= 2) {
				int n = BAIO.readShort(buf, pos);
				// The header is read but the body is incomplete, so parsing stops and the frame
				// start is left for the buffer.
				if (off + len - pos < 2 + n) break;
				got.add(new String(buf, pos + 2, n));
				pos += 2 + n;
			}
			return pos - off;
		}

		public void connectionClosed(InputReader r) {
		}
	}

	/**
	 * Fills msgs with 300 messages and returns their frames. Lengths vary with i % 17, so frame
	 * edges fall at changing offsets: i = 20 gives "message-20-" plus 3 x, 14 bytes, framed as 16.
	 */
	static byte[] frames(List<String> msgs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < 300; i++) {
			String m = "message-" + i + "-" + "x".repeat(i % 17);
			msgs.add(m);
			byte[] b = new byte[2];
			// The message is ASCII, so its char length equals its byte length.
			BAIO.writeShort(m.length(), b, 0);
			out.writeBytes(b);
			out.writeBytes(m.getBytes());
		}
		return out.toByteArray();
	}

	@Test
	public void framesSurviveChunkingInEveryBufferAndAsyncOutput() throws Exception {
		List<String> msgs = new ArrayList<>();
		byte[] data = frames(msgs);
		ExecutorService exec = Executors.newSingleThreadExecutor();
		try {
			// null keeps the default buffer without an executor; the other two names pick an
			// implementation through the DPI property.
			for (String impl : new String[] { null, "AsyncBuffer2", "AsyncBuffer3" }) {
				Properties p = new Properties();
				if (impl != null) DPI.ASYNC_BUFFER_IMPL.set(p, impl);
				FrameListener lis = new FrameListener();
				DataBuffer buf = DefaultReader.createDataBuffer(1024, impl == null ? null : exec, lis, new HasProperties.Wrapper(p));
				DefaultReader reader = new DefaultReader(new JitterInputStream(new ByteArrayInputStream(data), 1, 40) {}, lis, buf);
				reader.startIOThread();
				// Waits at most 100 × 20 ms = 2 s for all messages before comparing.
				for (int i = 0; i < 100 && lis.got.size() < msgs.size(); i++) Thread.sleep(20);
				assertEquals(impl, msgs, lis.got);
				// The thread is joined before bytes received are read, so the count covers the
				// whole stream.
				reader.joinThread();
				assertEquals(impl, data.length, buf.getBytesReceived());
			}
			ByteArrayOutputStream sink = new ByteArrayOutputStream();
			AsyncOutputStream out = new AsyncOutputStream(sink, 1024, exec);
			// Writes 37-byte slices, with a shorter final slice of data.length % 37 bytes when the
			// total is not a multiple of 37.
			for (int off = 0; off < data.length; off += 37) out.write(data, off, Math.min(37, data.length - off));
			out.close();
			// The executor is shut down and awaited after close, so queued writes reach the sink
			// before it is compared.
			exec.shutdown();
			assertTrue(exec.awaitTermination(5, TimeUnit.SECONDS));
			assertArrayEquals(data, sink.toByteArray());
			assertEquals(data.length, out.getBytesSent());
		} finally {
			// Also runs when an assertion fails, so the executor thread is stopped in every case.
			exec.shutdownNow();
		}
	}

	/** A frame larger than the buffer, fed in two chunks that leave too little room, still arrives. */
	@Test
	public void asyncBuffer2GrowsForFrameFedInChunks() throws Exception {
		ExecutorService exec = Executors.newSingleThreadExecutor();
		try {
			FrameListener lis = new FrameListener();
			// A 1024-byte buffer receives a frame of 2 + 1100 = 1102 bytes. The first fill of 1010
			// bytes leaves too little room for the remaining 92.
			AsyncBuffer2 buf = new AsyncBuffer2(1024, lis, exec);
			String msg = "y".repeat(1100);
			byte[] frame = new byte[2 + msg.length()];
			BAIO.writeShort(msg.length(), frame, 0);
			System.arraycopy(msg.getBytes(), 0, frame, 2, msg.length());
			Thread filler = new Thread(() -> {
				buf.fill(frame, 0, 1010);
				buf.fill(frame, 1010, frame.length - 1010);
			});
			filler.setDaemon(true);
			filler.start();
			// Bounded so the test cannot hang if fill keeps blocking.
			filler.join(5000);
			// stops a filler still waiting for room
			buf.close();
			// Polls up to 2 s for the single large message.
			for (int i = 0; i < 100 && lis.got.isEmpty(); i++) Thread.sleep(20);
			assertEquals(1, lis.got.size());
			assertEquals(msg, lis.got.get(0));
		} finally {
			exec.shutdownNow();
		}
	}
}
