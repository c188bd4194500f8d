/*
 * Serves file contents over the bus in response to peer requests. onRequest takes the whole
 * request payload as a path, checks it with the access controller, opens the file, and streams it
 * back in chunks of bufferSize through a ReplyOutputStream. Closing that stream sends a final
 * empty reply. If no access controller is set, every request is refused. Plain data messages throw
 * UnsupportedOperationException.
 */
package com.dorsavia.ibus.ftp;

import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.P2PListener;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessControlException;

public class FileServer implements P2PListener {

	private static final Log log = Logging.get(FileServer.class);
	private static final int OFF_PATH = 0;
	public static final int MAX_BUFFER_SIZE = 10 * 1024 * 1024;
	private static final int DEF_SIZE = 64 * 1024;

	public interface AccessControl {

		void checkAccess(int who, String path) throws AccessControlException;
	}

	private AccessControl accessController;
	private final IBusClient bus;
	private int bufferSize = DEF_SIZE;

	public FileServer(IBusClient bus) {
		this.bus = bus;
	}

	public void onData(int peerId, byte[] data, int off, int len, boolean isCopy) throws Exception {
		throw new UnsupportedOperationException("Only onRequest() should be called");
	}

	public void onRequest(int req, int who, byte[] buf, int x, int ln, boolean isCopy) throws Exception {
		// OFF_PATH is 0, so the whole payload is the path, decoded with the platform default
		// charset.
		String path = new String(buf, x + OFF_PATH, ln - OFF_PATH);
		check(who, path);
		reply(open(path), req, who);
	}

	protected void check(int who, String path) throws AccessControlException {
		log.info("Received GET request for file: " + path);
		if (accessController == null) throw new AccessControlException("Access denied, no access controller set: " + path);
		accessController.checkAccess(who, path);
	}

	protected FileInputStream open(String path) throws FileNotFoundException {
		return new FileInputStream(path);
	}

	private void reply(InputStream in, int req, int who) throws IOException {
		OutputStream out = new ReplyOutputStream(bus, req, who);
		byte[] buf = new byte[bufferSize];
		int len;
		try {
			// The loop ends when read returns -1 at end of file, and each chunk is sent as a
			// separate reply.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (EOFException e) {
			// end of file reached
		} finally {
			// The input is closed even when a write fails; flush and close run only after a
			// successful copy.
			in.close();
		}
		out.flush();
		out.close();
	}

	public void setAccessController(AccessControl accessController) {
		this.accessController = accessController;
	}

	public void setBufferSize(int bufferSize) {
		// Accepts 1 through 10485760 bytes. reply allocates its buffer on each call, so a change
		// applies to the next request.
		if(bufferSize < 1 || bufferSize > MAX_BUFFER_SIZE) {
			throw new IllegalArgumentException("Invalid buffer size: " + bufferSize);
		}
		this.bufferSize = bufferSize;
	}
}
