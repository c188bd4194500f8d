/*
 * Opens a client connection to a named service behind a port multiplexer and returns it as a
 * HasIOStream. connect first asks the context's AcceptorService whether the host is reachable. If
 * it is not, connect takes a socket from that service's accept instead of dialing. Otherwise a
 * SocketAdapter dials, optionally watched by a TimeoutDetector, and then a handshake runs: normal
 * mode swaps a magic int and negotiates the service name, while legacy mode also tolerates peers
 * that send no magic or send other data. wrap then decides whether bytes already buffered must be
 * replayed to the caller.
 */
package com.dorsavia.netutils.tcp.mplex;

import com.dorsavia.io.HasIOStream;
import com.dorsavia.io.IOStreamWrapper;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.net.Connectable2;
import com.dorsavia.net.SocketAdapter;
import com.dorsavia.net.SocketAdapterPI;
import com.dorsavia.net.SocketConfigurator;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.util.Check;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.AppContextUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Properties;

public class TCPConnector {
    private final AppContext ctx;
    private final Log log;
    private final boolean legacy;
	private final String service;	
	/**
	 * Read timeout in milliseconds, applied as SO_TIMEOUT only while the legacy handshake waits
	 * for the peer's magic.
	 */
	private int timeout = 500;
	/**
	 * A detector is armed only when a timer is set and this value is positive, both set through
	 * configureTimeoutDetector, so the default -1 leaves connects unwatched.
	 */
	private long connectTimeout = -1;
	private LLTimer timer = null;
	private final AcceptorService acceptorService;

	@Deprecated
	public TCPConnector(String service, boolean legacy) {
		this(AppContextUtils.getCurrentContext(true), service, legacy);
	}	
	
	public TCPConnector(AppContext ctx, String service, boolean legacy) {
		this.ctx = Objects.requireNonNull(ctx, "Null AppContext");
		this.log = Logging.get(TCPConnector.class, service);
		this.service = Check.notNull("service", service);
		this.legacy = legacy;
		this.acceptorService = AcceptorService.get(ctx);		
	}

	/** Connect to a given host/port and service
	 * @param host host to connect to
	 * @param port port to connect to
	 * @return HasIOStream for the connection
	 * @throws IOException
	 */
	public HasIOStream connect(String host, int port) throws IOException {
	    return connect(PropertiesUtils.create(
	          "host",host, "port",port), null);
	}
    public HasIOStream connect(Properties info, SocketConfigurator configurator)
	throws IOException {
        if(log.isDebugEnabled())
            log.debug("Connecting to service %s with %s",service,info);
		// The accept path is taken only when an AcceptorService exists and reports the host
		// unreachable; any failure there, checked or not, is rethrown through
		// ExceptionUtils.asRuntime.
		if(acceptorService != null && !acceptorService.isHostReachable(info)) {
		    try{
				final Socket s = acceptorService.accept(
						(String) SocketAdapterPI.HOST.get(info), 
						SocketAdapterPI.PORT.getInt(info), service, info);
				try{
				if(configurator != null)
				    configurator.configure(s);
				return wrap(s, s.getInputStream());
				}catch(Exception ex){
				    // The accepted socket is closed if configuring or wrapping it fails, so it is
				    // not leaked.
				    Close.close(s);
				    throw ex;
				}
		    }catch(Exception ex){
		        throw ExceptionUtils.asRuntime(ex);
		    }
		}
		SocketAdapter ad= new SocketAdapter(info);
		ad.setConfigurator(configurator);
		// A configurator that also implements Connectable2 additionally controls how the adapter
		// connects.
		if(configurator instanceof Connectable2)
		    ad.setConnectable((Connectable2)configurator);
	    TimeoutDetector detector=null;
	    if(timer!=null && connectTimeout>0){
	        detector = new TimeoutDetector(timer, connectTimeout, ad);
	    }		
		try{
			ad.connect();
			final Socket socket = ad.getSocket();
			
			return legacy ?
					legacyHandShake(socket) :
					normalHandShake(socket);
		}catch(IOException ex){
			Close.close(ad);
			throw ex;
		}finally{
		    // Cancelling here, on success or failure, keeps the timer from closing a connection
		    // that finished before the deadline.
		    Close.close(detector); 
		}
	}
	

	/**
	 * The client sends its magic and flushes before reading, so both sides can write first without
	 * deadlocking.
	 */
	private HasIOStream normalHandShake(Socket socket) throws IOException {
		final DataInputStream in = new DataInputStream(
				socket.getInputStream());
		final DataOutputStream out = new DataOutputStream(
				socket.getOutputStream());
		out.writeInt(PortMultiplexer.MAGIC);
		out.flush();
		final int magic = in.readInt();
		if(magic != PortMultiplexer.MAGIC)
			throw new IOException("Invalid magic number");
		negotiateService(in, out);
		return wrap(socket,in);
	}
	
	/**
	 * The server sends a count from 0 to 1000, then that many UTF names; with names ["a","b"] and
	 * service "b", the client answers "b", and otherwise fails listing the names it got.
	 */
	private void negotiateService(DataInputStream in, DataOutputStream out) 
			throws IOException {
		final int nb = in.readInt();
		if(nb < 0 || nb > 1000)
			throw new IOException("Invalid service count: "+nb);
		boolean found = false;
		final ArrayList<String> arr = new ArrayList<>(nb);
		for(int i = 0; i < nb; ++i) {
			final String svc = in.readUTF();
			arr.add(svc);
			if(service.equals(svc))
				found=true;
		}
		if(!found)
			throw new IOException("Service not found in server: "+service
					+". Got "+arr);
		out.writeUTF(service);
		out.flush();
	}

	private HasIOStream legacyHandShake(Socket s) throws IOException {
		final int magic;
		final int prevTimeout = s.getSoTimeout();
		s.setSoTimeout(timeout);
		final BufferedInputStream in = 
				new BufferedInputStream(s.getInputStream(),8192);
		// The mark lets the stream rewind, so bytes already consumed by readInt are replayed to the
		// caller.
		in.mark(1024);
		final DataInputStream din = new DataInputStream(in);
		final DataOutputStream out = new DataOutputStream(
				s.getOutputStream());
		// A timeout comes back as Integer.MIN_VALUE, which selects the branch where the client
		// announces its magic first.
		magic = readIntTimeout(din);			
		if(magic == PortMultiplexer.MAGIC) {
			out.writeInt(PortMultiplexer.MAGIC);
			out.flush();
			negotiateService(din, out);
		}else if(magic == Integer.MIN_VALUE) {
			// No magic received in time: announce ours and retry once
			out.writeInt(PortMultiplexer.MAGIC);
			out.flush();
			int magic2 = readIntTimeout(din);
			if(magic2 == PortMultiplexer.MAGIC) {
				negotiateService(din, out);
			}else {
				// If the peer still does not answer with the magic, a SocketAdapter built from
				// this socket is connected again and returned as is, with no handshake.
				SocketAdapter ad = new SocketAdapter(s);
				Close.close(s);
				ad.connect();
				return ad;
			}
		}else {
			// Any other first int means the peer speaks directly, so the stream is reset to the
			// mark and those four bytes reach the caller.
			s.setSoTimeout(prevTimeout);
			in.reset();
			return new IOStreamWrapper(in, s.getOutputStream());
		}
		s.setSoTimeout(prevTimeout);
		// Marking again after negotiation makes a later reset in wrap replay only bytes that
		// follow the handshake.
		in.mark(1024);
		return wrap(s,in);
	}
	
	private HasIOStream wrap(Socket socket, InputStream in) throws IOException {
		// Buffered unread bytes exist only if the stream supports mark and reports some available;
		// resetting and wrapping that stream keeps them, while a fresh SocketAdapter would read
		// past them.
		if(in.markSupported() && in.available()!=0) {
			in.reset();
			return new IOStreamWrapper(in, socket.getOutputStream());
		}	
		return new SocketAdapter(socket);
	}

	private int readIntTimeout(DataInputStream in) throws IOException {
		try {
			return in.readInt();
		}catch(SocketTimeoutException ex) {
			return Integer.MIN_VALUE;
		}
	}
	/**
	 * Affects only the legacy handshake.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	public void configureTimeoutDetector(LLTimer timer, long timeout){
	    this.connectTimeout = timeout;
	    this.timer = timer;
	}
	public AppContext getAppContext(){
	    return ctx;
	}
}
