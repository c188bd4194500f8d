package com.dorsavia.ibus.ftp;

import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.RemoteException;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.request.RequestTimeoutException;

import java.io.IOException;

/**
 * Sends HTTP like GET requests to a {@link FileServer} to request the contents
 * of the specified file. e.g. sending "/etc/hostname" will return with the
 * file's content provided that the server hasn't blocked access to this file.
 */
public class FileClient {

	private static final Log log = Logging.get(FileClient.class);

	private int peerId;
	private final IBusClient bus;
	
	public FileClient(int srvId, IBusClient bus){
		this.peerId = srvId;
		this.bus = bus;
		
	}

	/**
	 * Requests and returns the contents of file <var>path</var> on the iBus
	 * server.
	 * 
	 * @param path
	 *            Path to the file to be requested.
	 * @throws RequestTimeoutException
	 *             If the server did not respond to the request.
	 * @throws InterruptedException
	 *             If blocking code was interrupted.
	 * @throws IOException
	 *             If the request failed.
	 * @throws RemoteException
	 *             If the remote FileServer detected an error.
	 */
	public byte[] get(String path) throws RequestTimeoutException,InterruptedException, RemoteException, IOException {
		log.info("Sending GET request for file " + path);
		return bus.sendRequest(peerId,path.getBytes());
	}
	
	public void setPeerId(int peerId){
		this.peerId=peerId;
	}
}
