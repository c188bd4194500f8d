/*
 * Runs one client connection to a message bus server over TCP, optionally with a UDP multicast
 * receiver that the server can advertise at logon. doConnect opens the socket, performs handshake
 * and logon, picks a sync or async output stream, starts a reader thread and heartbeats, then
 * restores RPC definitions and topic subscriptions. Incoming bytes flow from the reader through
 * the framing onData into the typed onData, which routes replies, system commands, publications,
 * RPCs and peer messages. Every outgoing frame goes through send or sendFrame under OUTPUT_MUTEX,
 * and close tears the connection down exactly once per connect.
 */
package com.dorsavia.ibus.clt.tcp;

import com.dorsavia.event.EventQueue;
import com.dorsavia.event.EventQueueBuilder;
import com.dorsavia.event.IEventQueue;
import com.dorsavia.ibus.ClientInfo;
import com.dorsavia.ibus.CltPI;
import com.dorsavia.ibus.DataListener;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.IBusFactory;
import com.dorsavia.ibus.PublishListener;
import com.dorsavia.ibus.TopicListener;
import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.ibus.clt.sysreq.CltSysReq;
import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.proto.LoginData;
import com.dorsavia.ibus.proto.MsgCracker;
import com.dorsavia.ibus.rpcv2.CltRemoteRepos;
import com.dorsavia.ibus.rpcv2.RPCInfoCache;
import com.dorsavia.ibus.rpcv2.RPCWrapper;
import com.dorsavia.ibus.rpcv2.RemoteRepos;
import com.dorsavia.ibus.udp.MulticastTester;
import com.dorsavia.ibus.udp.UDPInput;
import com.dorsavia.ibus.util.Util;
import com.dorsavia.io.BAIO;
import com.dorsavia.io.ClosedOutputStream;
import com.dorsavia.io.ClosedStreamException;
import com.dorsavia.io.HasIOStream;
import com.dorsavia.io.IO;
import com.dorsavia.io.Serialization;
import com.dorsavia.io.custom.Serializers;
import com.dorsavia.jmx.ManagedAttribute;
import com.dorsavia.jmx.MonitoredInstancesManager;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.net.SocketAdapter;
import com.dorsavia.net.SocketConfigurator;
import com.dorsavia.netutils.io.AsyncOutputStream;
import com.dorsavia.netutils.ioread.DefaultReader;
import com.dorsavia.netutils.ioread.InputReader;
import com.dorsavia.netutils.ioread.ReaderListener;
import com.dorsavia.netutils.tcp.DPI;
import com.dorsavia.netutils.tcp.mplex.TCPConnector;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.AppContextUtils;
import com.dorsavia.util.request.RequestTimeoutException;
import com.dorsavia.util.thrpt.ThroughputLogger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class
BusConnection extends AbstractClient implements IBusClient, RawDataListener, SocketConfigurator, ReaderListener{

	
	private Log log = Logging.get(BusConnection.class);

	/**
	 * Payload sent by sendHeartbeat; calcRoundtrip0 and handleSystem pair it with the server's
	 * answer to measure round-trip time.
	 */
	private static final byte[] HEARTBEAT = new byte[]{(byte)0x0e};
	/**
	 * Sent back whenever handleSystem receives system command 22.
	 */
	private static final byte[] PONG = new byte[]{(byte)0x17};
	
	private HasIOStream socket;
	/**
	 * Starts as ClosedOutputStream.INSTANCE and is swapped for a new ClosedOutputStream in close,
	 * so writes outside a live connection never reach a socket.
	 */
	private OutputStream outs = ClosedOutputStream.INSTANCE;
	protected MulticastReceiver receiver;
	/**
	 * Set by doDisconnect so that close skips shutdown for a disconnect the caller asked for;
	 * doConnect clears it.
	 */
	private boolean disconnecting;
	private DataListener listener;
	/**
	 * Server start timestamp from the last logon; setBusTimestamp compares against it to decide
	 * whether cached topic ids are still valid.
	 */
	private Long busTimestamp;
	
	private final AtomicInteger nbTcpMsgRec = new AtomicInteger();
	/**
	 * Gate for close: only the caller that flips it from true to false runs the teardown.
	 */
	private final AtomicBoolean connected = new AtomicBoolean();
	
	private HBHandler hbHandler;
	private HBHandlerUDP hbHandlerUDP;

	private EventQueue messageQueue;
	private DefaultReader asyncReader;
	private IEventQueue writeQueue;
	
	/**
	 * Installed by calcRoundtrip0 before the heartbeat is sent and released by handleSystem when
	 * the answer arrives.
	 */
	private volatile CountDownLatch pingLatch;
	private volatile long pingReqMillis;
	private volatile long pingReqNanos;
	private int serverVersion;
	private final CltRemoteRepos repos;	
	private TCPConnector conn;
	/**
	 * Keyed by prefix; guarded by synchronized getNameSpace and getNameSpaces.
	 */
	private final Map<String, BusClientNameSpace> namespaces = new HashMap<String, BusClientNameSpace>();
	private final BusClientNameSpace defaultNameSpace;
	TopicDispatcher topicDispatcher;
	
	// guards all writes to outs
	private final Object OUTPUT_MUTEX = new Object();
	
	public BusConnection(Properties props)
	{
		this(new SocketAdapter(props), props);
	}


	public BusConnection(String host, int port)
	{
		this(new SocketAdapter(host, port), IBusFactory.wrap(host, port));
	}


	public BusConnection(HasIOStream socket, Properties props)
	{
		this(socket,props,AppContextUtils.extract(props, true));
	}	
	
	/**
	 * All other constructors end here; the default namespace is created first, and the
	 * serializers, RPC info cache and remote repository are built here so they outlive individual
	 * connections.
	 */
	public BusConnection(HasIOStream socket, Properties props,AppContext ctx)
	{
		super(props,ctx);
		setName(ClientInfo.CON_NAME.getString(this));
		
		setConnectableType("I-Bus");
		defaultNameSpace = getNameSpace("");
		namespaces.put("", defaultNameSpace);
		this.socket=socket;
		topicDispatcher = new TopicDispatcher();
		// Lets the adapter call back into configure with the raw socket before it connects.
		if(socket instanceof SocketAdapter){
			((SocketAdapter)socket).setConfigurator(this);
		}
		serializers = new Serializers(true);
		rpcInfoCache = new RPCInfoCache(serializers,true);
		rpcInfoCache.setBus(this);
		repos = new CltRemoteRepos(this, rpcInfoCache);
	}
	

	/**
	 * The receiver may not exist yet; doConnect hands the stored queue to any receiver it creates,
	 * so this can be called before or after connecting.
	 */
	@Override
	public void setMessageQueue(EventQueue queue)
	{
		this.messageQueue = queue;
		if (receiver != null)
			receiver.setQueue(queue);
	}


	/**
	 * Applies the configured TCP options; a failure is only logged, so the connection goes ahead
	 * with the socket's own defaults.
	 */
	@Override
	public void configure(Socket s)
	{
		try
		{
			s.setTcpNoDelay(ClientInfo.TCP_NODELAY.getBoolean(this));
			if (ClientInfo.TCP_SEND_BUFSIZE.isSet(this))
				s.setSendBufferSize((int) ClientInfo.TCP_SEND_BUFSIZE.getSize(this));
			if (ClientInfo.TCP_RECV_BUFSIZE.isSet(this))
				s.setReceiveBufferSize((int) ClientInfo.TCP_RECV_BUFSIZE.getSize(this));
		}
		catch (SocketException e)
		{
			log.error(e);
		}
	}


	public void setTCPConnector(TCPConnector conn){
		this.conn=conn;
	}
	/**
	 * Connect sequence: connector choice, handshake, logon, output setup, multicast, reader
	 * thread, heartbeats, RPC resync, then resubscription; the connected flag is raised at the
	 * start so that close can tear down a half-built connection.
	 */
	@Override
	protected void doConnect() throws Exception
	{
		// Drops any socket left from a previous session before a new one is made.
		socket.close();
		disconnecting = false;
		connected.set(true);
		
		StringBuilder logInfo = new StringBuilder();
		
		long timeout = ClientInfo.TIMEOUT.getDuration(this);

		final String serviceName = CltPI.TCP_SERVICE_NAME.get(this);
		// A configured service name takes precedence over a connector given through
		// setTCPConnector; with neither, the socket connects by itself below.
		TCPConnector conn = this.conn;
		if (serviceName != null)
		{
			conn = new TCPConnector(ctx, serviceName, false);
			conn.configureTimeoutDetector(getTimer(), timeout);
		}
		
		// When no explicit connect timeout is configured, the general client timeout is used, so
		// both steps share one bound.
		if (!CltPI.TCP_CONNECT_TIMEOUT.isSet(info))
			CltPI.TCP_CONNECT_TIMEOUT.set(info,String.valueOf(timeout));
		if(conn!=null) socket = conn.connect(info, this);

		if(socket instanceof SocketAdapter){
			((SocketAdapter)socket).setConnectable(this);
		}			
	
		if (conn == null)
			socket.connect();

		// Bounds handshake and logon; it is cancelled once logon has returned.
		TimeoutDetector disconnect = new TimeoutDetector(this, socket,
				timeout, getTimer());

		boolean asyncWrite = CltPI.TCP_ASYNC_WRITE.getBoolean(this);
		
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		
		// Handshake and logon use the raw socket streams, because outs is only configured after
		// logon.
		HandShake.doHandShake(this,in, out);

		Map<String, Object> loginInfo = prepareLoginData();
		
		srvData = LogOn.doLogOn(loginInfo, in, out);
		if (log.isDebugEnabled()) log.debug("srvData = " + srvData);
		setServerVersion(srvData.get("proto.version"));
		// The server-assigned id goes into outgoing headers and thread names, so it must be known
		// before configureOutputStream and the reader are set up.
		busId = (Integer) srvData.get("ibus.clt.id");
		disconnect.cancel();
		
		String writeMode = configureOutputStream(asyncWrite);
		if (writeQueue != null) writeQueue.getDispatchThread().setName(writeQueue.getName()+
				"-"+busId);
		
		
		// Must precede resubscription so namespaces holding ids from a different server instance
		// are reset before they resubscribe.
		setBusTimestamp((Long) srvData.get("ibus.srv.timestamp"));
		if (srvData.containsKey(LoginData.MULTICAST_ADDR))
		{
			MulticastTester.ensureMulticastSupported();
			receiver = initMulticast(srvData);
			receiver.setQueue(messageQueue);
		}

		// The reader feeds onData(InputReader, ...) with raw bytes; parsed messages are delivered
		// through the data buffer tied to messageQueue.
		asyncReader = new DefaultReader(in, this, 
				DefaultReader.createDataBuffer((int) DPI.SHARED_BUFSIZE.getSize(this), messageQueue, this, this));
		asyncReader.getDataBuffer().setName(genTcpThreadName());
		logInfo.append(". Read buffer: "+asyncReader.getBufferInfo());
		
		if (socket instanceof SocketAdapter){
			logInfo.append(". Local port: ").append(((SocketAdapter)socket).getSocket().getLocalPort());
		}
		
		if (CltPI.LOG_THROUGHPUT_ENABLED.getBoolean(this))
			asyncReader.enableThroughputLogger(ThroughputLogger.get(ctx),
					CltPI.LOG_THROUGHPUT_READ_BURST_THRESHOLD.getSize(this),
					CltPI.LOG_THROUGHPUT_READ_LOG_PERIOD.getDuration(this));
		
		asyncReader.getDataBuffer().setEnableTimestamps(enableTimestamps);
		asyncReader.startIOThread(genTcpThreadName(), Thread.NORM_PRIORITY);
		// Heartbeats run only when the server sends a period; UDP heartbeats also need a live
		// multicast receiver.
		Long hbPeriod = (Long) srvData.get(LoginData.HEARTBEAT_PERIOD);
		if (hbPeriod != null)
			hbHandler = new HBHandler(this, hbPeriod);
		
		Long udpHbPeriod = (Long) srvData.get(LoginData.MULTICAST_HEARTBEAT);
		if (udpHbPeriod != null && receiver != null)
			hbHandlerUDP = new HBHandlerUDP(this, udpHbPeriod);

		// ensure all remote rpc interface infos are loaded from server
		try
		{
			rpcInfoCache.resyncRPCInfo(false);
		}
		catch (Throwable t)
		{
			log.error("Cannot synchronize RPC information with server, it may not possible to send RPC to this server.", t);
		}

		repos.connected();

		// Local RPCs are published again here because publishRPC does nothing while disconnected.
		cleanRPCZombies();

		for(RPCWrapper<?> w : localRPCs)
			publishRPC(w);
		
		int topics = 0;
		// Each namespace reports how many topics it resubscribed; the total only goes into the log
		// line.
		for (BusClientNameSpace ns : getNameSpaces()) {
			topics += ns.resubscribe();	
		}
		
		if(topics>0) logInfo.append(". Resubscribing to ").append(topics).append(" topics");

		logInfo.append("Logged on with id=").append(busId)
		.append(". ").append(writeMode);


		connected.set(true);
		log.info(logInfo);
	}


	/**
	 * Async mode hands bytes to an AsyncOutputStream drained by a dedicated writer queue; sync
	 * mode buffers in the caller's thread, so data leaves only on flush or when the buffer fills.
	 * Returns a description for the connect log.
	 */
	private String configureOutputStream(boolean asyncWrite)
			throws IOException
	{
		String writeMode;
		if (asyncWrite)
		{
			int size = (int) CltPI.TCP_ASYNC_WRITE_BUFFER_SIZE.getSize(this);

			writeQueue = new EventQueueBuilder()
											.name(getName()+"-writer")
											.context(ctx)
											.lagDetectPeriod(30000)
											.lagDetectTimeout(1000)
											.lowLatency(CltPI.TCP_ASYNC_WRITE_LOW_LATENCY
													.getBoolean(this))
							.capacity(1024)
											.get();
			final AsyncOutputStream aos = new AsyncOutputStream(
					socket.getOutputStream(), size, writeQueue, null);
			
			writeMode = "Async write: "
					+ aos.getDataBuffer().getClass().getSimpleName()
					+ " with size=" + aos.getDataBuffer().getCapacity();
			
			aos.setName(writeQueue.getName());
			
			if(CltPI.LOG_THROUGHPUT_ENABLED.getBoolean(this))
				aos.enableThroughputLogger(ThroughputLogger.get(ctx),
						CltPI.LOG_THROUGHPUT_WRITE_BURST_THRESHOLD
								.getSize(this),
						CltPI.LOG_THROUGHPUT_WRITE_LOG_PERIOD
								.getDuration(this));

			outs = aos;
		}
		else
		{
			writeMode = "Using sync write";
			outs = new BufferedOutputStream(socket.getOutputStream());
		}
		return writeMode;
	}


	/**
	 * For example, name "bus" with busId 5 gives "bus-5"; a log name, when set, replaces the name.
	 */
	private String genTcpThreadName()
	{
		if(logName!=null) return logName+"-"+busId;
		else return (getName()+"-"+busId); 
	}


	/**
	 * Anything that is not an Integer, including a missing value, is recorded as version 0.
	 */
	private void setServerVersion(Object version)
	{
		if(version instanceof Integer){
			serverVersion=(Integer) version;
		}
		else serverVersion=0;
		
	}

	public int getServerVersion(){
		return serverVersion;
	}
	
	/**
	 * The reader's last error becomes the close reason, so an unexpected drop ends in shutdown
	 * with that error.
	 */
	@Override
	public void connectionClosed(InputReader reader)
	{
		close(reader.getLastConnectionError());
	}

	/**
	 * Frames are a 4-byte length followed by the message. With fewer than 11 bytes the method
	 * returns 0 and waits for more. Example: length 50 and msglen 30 give 30 <= 46, so 30 bytes
	 * from pos+4 are handled and 34 returned; msglen 60 instead sets the expected size to 64 and
	 * returns 0.
	 */
	@Override
	public int onData(InputReader ab, byte[] buffer, int pos, int length)
	{
		if (length < 11)
			return 0;

		int msglen = BAIO.readInt(buffer, pos);
		if (msglen <= (length - 4))
		{
			try
			{
				// A handler failure is logged and the frame still counts as consumed, so one bad
				// message does not stall the stream.
				onData(buffer, pos + 4, msglen, false);
			}
			catch (Exception e)
			{
				log.error("Error while handling message: " + e, e);
			}
			return msglen + 4;
		}

		ab.setExpectedMessageSize(msglen + 4);
		return 0;
	}


	/**
	 * Works on a copy of the base login data, so the capability flags and any password encryption
	 * never change the stored login data.
	 */
	private Map<String, Object> prepareLoginData()
	{
		Map<String, Object> map = new HashMap<String, Object>(getLoginData());
		if (ClientInfo.PUB_TRANSPORT.isSet(this))
			map.put(ClientInfo.PUB_TRANSPORT.name, ClientInfo.PUB_TRANSPORT.get(this));
		
		map.put("ibus.cap.ping", "true");
		map.put("proto.version", LoginData.CURRENT_PROTO_VERSION);
		if(keyMgmt.isRemoteEnabled()) keyMgmt.cryptPasswords(map);

		return map;
	}


	/**
	 * A null time, or any change including the first logon when the stored value is still null,
	 * resets topic ids in every namespace.
	 */
	private void setBusTimestamp(Long time)
	{
		// invalidate all ppl's subjects
		if (time == null || !time.equals(busTimestamp)){
			for (BusClientNameSpace ns : getNameSpaces()) {
				ns.resetTopicIds();
			}
		}
		busTimestamp = time;
	}


	/**
	 * Logs and rethrows, so a multicast setup failure fails the whole connect.
	 */
	protected MulticastReceiver initMulticast(Map<String, Object> srvData) throws IOException
	{
		try
		{
			return new MulticastReceiver(this, srvData);
		}
		catch (IOException ex)
		{
			log.error("Could not init multicast transport");
			throw ex;
		}
	}

	public void sendSystem(byte[] msg, boolean flush) throws IOException
	{
		sendSystem(msg,0,msg.length,flush);
	}


	public void sendSystem(byte[] msg, int off, int len, boolean flush)
			throws IOException
	{
		send(Header.system(0), msg, off, len, flush);
	}


	/**
	 * Marks the close as requested so close does not call shutdown.
	 */
	@Override
	protected void doDisconnect() throws Exception
	{
		disconnecting = true;
		close(null);
	}

	
	@Override
	protected void doCleanUp()
	{
		close(getLastError());
	}

	@Override
	public void unsubscribeAll()
	{
		for (Subscription s : topicDispatcher.getSubscriptions())
			s.cancel();
	}
	
	@Override
	public void subscribe(int topic, PublishListener lis)
	{
		log.warn("Deprecated method subscribe(int,PublishListener) called.");
		subscribe(Integer.toString(topic), lis);
	}

	/**
	 * Namespaces are tried in turn; each reports how many of the topics it took, and the loop ends
	 * once the total covers the array.
	 */
	@Override
	public void subscribe(String[] topics, PublishListener[] listeners,
			boolean notifyTopics) {
		int remaining = topics.length;
		for (BusClientNameSpace ns : getNameSpaces()) {
			remaining -= ns.testSubscribe(topics, listeners);
			if(remaining<=0)break;
		}
	}

	@Override
	public void subscribe(String topic, PublishListener lis)
	{
		getDefaultNameSpace().subscribe(topic, lis);
	}
	
	/**
	 * @deprecated subscribes the topic with a blocking call to the server.
	 */
	@Deprecated
	@Override
	public void subscribeSync(String topic, PublishListener lis)
			throws InterruptedException
	{
	  getDefaultNameSpace().subscribeSync(topic, lis);
	}

	/**
	 * When lis and tlis are the same object it already serves both roles; otherwise the local
	 * class forwards publications to lis and topic notices to tlis.
	 */
	@Override
	public void subscribe(String topic, PublishListener lis,
			TopicListener tlis)
	{
		// Subscription gives the topic id only to a listener that is also a TopicListener.
		class WithTopicListener implements PublishListener, TopicListener {
			public void onPublish(int id, byte[] buf, int off, int len, boolean more) throws Exception { lis.onPublish(id, buf, off, len, more); }
			public void onTopic(int busID, String name) throws Exception { tlis.onTopic(busID, name); }
		}
		getDefaultNameSpace().subscribe(topic, lis == tlis ? lis : new WithTopicListener());
	}

	@Override
	public void unsubscribe(int topic)
	{
		topicDispatcher.unsubscribe(topic);
	}


	@Override
	public int unsubscribe(String topic)
	{
		return getDefaultNameSpace().unsubscribe(topic);
	}


	@Override
	public void publish(String topic, byte[] msg) throws IOException
	{
	  getDefaultNameSpace().publish(topic, msg,0,msg.length);
	}


	@Override
	public void publish(String topic, byte[] msg, int off, int len,
			boolean flush) throws IOException
	{
  	getDefaultNameSpace().publish(topic, msg,off,len);
	}


	@Override
	public void publish(int subject, byte[] msg) throws IOException
	{
		publish(subject,msg,0,msg.length,true);
	}


	/**
	 * Sends directly to a numeric topic id under this client's busId.
	 */
	@Override
	public void publish(int topic, byte[] msg, int x, int l, boolean flush)
			throws IOException
	{
		send(Header.publish(busId, topic), msg, x, l, flush);
	}


	/**
	 * Tears down in order: output, namespace ids, heartbeat handlers and writer queue, receiver
	 * and socket, reader thread, pending requests, remote repository, then shutdown unless a
	 * disconnect was requested.
	 */
	private void close(Throwable error)
	{
		if (!connected.getAndSet(false)) return;
		Close.close(outs);
		outs = new ClosedOutputStream(getConnectableName());
		for (BusClientNameSpace ns : getNameSpaces()) {
			ns.resetId();
		}

		Dispose.dispose(new Disposeable[]{hbHandler, hbHandlerUDP, writeQueue});
		writeQueue = null;
		hbHandlerUDP = null;
		hbHandler = null;
		Close.close(receiver, socket);

		// The join is skipped when close runs on the reader thread or the message dispatch thread,
		// since waiting for itself would only stall for the full 500 ms.
		if (asyncReader != null)
		{
			final Thread thread = asyncReader.getThread();
			if (thread != null && Thread.currentThread() != thread
					&& (messageQueue == null || messageQueue.getDispatchThread() != Thread.currentThread()))
			{
				try
				{
					thread.join(500);
					if (thread.isAlive()) log.warn("Bus thread still alive while connection is down");
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		
		asyncReader = null;
		try
		{
			// Waiting requesters are released here rather than left to time out.
			reqs.cancelRequests();
		}
		catch (Exception e)
		{
			if (log.isDebugEnabled()) log.debug(e);
		}
		
		repos.clear();
		
		if (!disconnecting)
			shutdown(error);
	}


	/**
	 * The first header byte picks the kind of system message; the payload starts after the 7-byte
	 * header, so the command byte sits at off+7.
	 */
	private void handleSystem(byte[] buf, int off, int len, boolean isCopy)
			throws IOException
	{
		// topic control message
		if ((buf[off] & 8) != 0)
		{
			receiver.ctrl.handle(buf, off+7, len-7,isCopy);
		}
		// error message from the server
		else if ((buf[off] & 0x40) != 0)
		{
			final String msg = new String(buf, off+7, len-7);
			if (errorHandler != null) errorHandler.onError(msg);
			else log.error("Error in server: " + msg);
		}
		else
		{
			int reqId = buf[off+7];
			switch (reqId)
			{
				case 14: // heartbeat answer
					// The latch is read once into a local and cleared before release, so a later
					// answer cannot release a newer waiter by mistake.
					CountDownLatch latch = pingLatch;
					if (latch != null)
					{
						pingLatch = null;
						latch.countDown();
					}
					lastPing = System.currentTimeMillis() - pingReqMillis;
					lastNanoPing = System.nanoTime()-pingReqNanos;
					break;
				case 21: // kick
					// The kick id is a 24-bit value right after the command byte.
					int kickId = BAIO.readInt24(buf, off+7+1);
					handleKick(kickId);
					break;

				case 22: // ping
					sendSystem(PONG, true);
					break;
				// The exception is not caught in onData(byte[], ...), so it reaches the framing
				// onData, which logs it and moves to the next frame.
				default:
					throw new IOException("system command not understood: "
							+ reqId);
			}
		}
	}


	/**
	 * Called from the reader path for command 21; the default does nothing.
	 */
	protected void handleKick(int kickId) {
		/* Override this method to react to server kick 
		 */
		
	}
	
	@Override
	public void sendToPeer(int busId, byte[] msg) throws IOException
	{
		send(Header.peer(this.busId, busId), msg, 0, msg.length, true);
	}


	@Override
	public void sendToPeer(int busId, byte[] msg, int off, int len,
			boolean flush) throws IOException
	{
		send(Header.peer(this.busId, busId), msg, off, len, flush);
	}


	/**
	 * Refuses to block on the reader or dispatch thread, because the reply has to arrive through
	 * those threads.
	 */
	@Override
	protected byte[] sendRequest(byte del, int dest, byte[] buf, int off,
			int len, long tmout) throws RequestTimeoutException,
			InterruptedException, IOException
	{
		checkThread();
		return super.sendRequest(del, dest, buf, off, len, tmout);
	}


	private void checkThread()
	{
		final Thread thread = Thread.currentThread();
		if ((asyncReader != null && thread == asyncReader.getThread())
				|| (messageQueue != null && thread == messageQueue.getDispatchThread()))
			throw new IllegalStateException(String.format("%s: no blocking calls from dispatch thread (%s)!", 
					 getConnectableInfo(),thread));
	}


	/**
	 * Writes the frame length into the first 4 bytes of head, counting head and payload but not
	 * the prefix itself: an 11-byte head with 20 payload bytes gives 27. The head array is changed
	 * in place.
	 */
	@Override
	protected final void send(byte[] head, byte[] msg, int x, int ln,
			boolean flush) throws IOException
	{
		BAIO.writeInt(ln + head.length - 4, head, 0);
		try
		{
			synchronized (OUTPUT_MUTEX)
			{
				outs.write(head);
				outs.write(msg, x, ln);
				if (flush)
					outs.flush();
			}
		}
		catch (ClosedStreamException ex)
		{
			throw ex;
		}
		catch (IOException ex)
		{
			close(ex);
			throw ex;
		}
	}



	/**
	 * Writes a raw length-prefixed frame with no header; unlike send, a write failure does not
	 * close the connection.
	 */
	protected void sendFrame(byte[] buf, int x, int ln, boolean flush)
			throws IOException
	{
		synchronized (OUTPUT_MUTEX)
		{
			IO.writeInt(outs, ln);
			outs.write(buf, x, ln);
			if (flush)
				outs.flush();
		}
	}



	@Override
	public void publishToPeer(int peer, String topic, byte[] buf, int off,
			int len, boolean flush) throws IOException
	{
		getDefaultNameSpace().publishToPeer(peer, topic, buf, off, len);
	}


	@Override
	public void publishToPeer(int peer, int topic, byte[] buf, int off,
			int len, boolean flush) throws IOException
	{
		// Peer publication goes out as a client system request carrying the topic id, this
		// client's id and the peer.
		send(Header.cltsysreq(topic, CltSysReq.PUBLISH_TO_PEER, getId(), peer), buf, off, len, flush);
	}


	/**
	 * Dispatches a published frame to the subscription of its topic.
	 */
	final void handleMulticast(byte[] frame, int offset, int len,boolean isCopy)
	{
		// The 7-byte header carries the topic id; only the bytes after it reach the subscription.
		int topic = Header.getTopic(frame, offset);
		Subscription lis = topicDispatcher.getSubscription(topic);
		if (lis != null)
			lis.onPublish(topic, frame, offset + 7, len - 7,isCopy);
		else if (log.isDebugEnabled())
			log.debug("No listener for topic " + topic);
	}


	/**
	 * Replies are recognised before the delivery mode is checked. Their payload starts at off+11,
	 * and the request id read at off+7 appears only in the warning.
	 */
	@Override
	public void onData(byte[] buf, int off, int len, boolean isCopy) throws Exception{
		nbTcpMsgRec.incrementAndGet();
		// delivery mode in the two lowest bits of the header
		int deliv = buf[off] & 3;

		if (Header.isReply(buf[off]))
		{
			if (!reqs.dispatchResponse(buf, off, buf, off + 11, len - 11))
				log.warn("Received response to request ("+BAIO.readInt(buf, off+7)+") but no requester recognized it.");
		}
		else if (deliv == 0)
		{
			handleSystem(buf, off, len, isCopy);
		}
		else if (deliv == 1)
		{
			handleMulticast(buf, off, len, isCopy);
		}
		else
		{
			try
			{
				if (Header.isRPC(buf[off]))
				{
					handleRPC(buf, off, len, isCopy);
				}
				else if (Header.isCltSysReq(buf[off]))
				{
					handleCltSys(buf, off, len, isCopy);
				}
				else
				{
					if (listener == null)
						throw new RuntimeException("Cannot handle request: no listener");
					MsgCracker.crack(buf, listener, off, len, isCopy);
				}
			}
			catch (Exception e)
			{
				log.error("Error while handling message: " + e, e);
				
				// If the failed message was a request, an error reply goes back to its origin; a
				// failure to send that reply is dropped.
				if (Header.isRequest(buf[off]))
				{
					int rq = Header.getRequestId(buf, off);
					int peer = Header.getOrigin(buf, off);
					try
					{
						replyError(rq, peer, e, false);
					}
					catch (IOException e1)
					{
					}
				}
				
			}
		}
	}
	

	public UDPInput getMulticast()
	{
		return receiver.getUDP();
	}


	@Override
	public String toString(){
		return "BusConnection(="+busId+") "+socket;
	}


	@Override
	public void reply(int req, int peer, byte[] buf) throws IOException
	{
		reply(req,peer,buf,0,buf.length,true);
	}


	@Override
	public void reply(int req, int peer, byte[] buf, int x, int ln,
			boolean flush) throws IOException
	{
		// The chain flag defaults to false here; the seven-argument overload passes it through.
		send(Header.reply(req, busId, peer, false), buf, x, ln, flush);
	}


	@Override
	public void reply(int req, int peer, byte[] buf, int x, int ln, boolean flush,boolean chain)
			throws IOException
	{
		send(Header.reply(req, busId, peer, chain), buf, x, ln, flush);
	}


	@Override
	public void replyError(int reqId, int peerId, byte[] buf) throws IOException
	{
		send(Header.replyError(reqId, busId, peerId), buf, 0, buf.length, true);
	}


	@Override
	public void replyThrowable(int reqId, int peerId, Throwable t) throws IOException
	{
		// The throwable travels Java-serialized in an error reply.
		byte[] buf = Serialization.toBytes(t,Serialization.JAVA_SERIALIZER);
		send(Header.replyError(115,reqId, busId, peerId), buf, 0, buf.length, true);
	}


	@Override
	public void setListener(DataListener listener)
	{
		this.listener = listener;
	}


	/**
	 * Flush errors are logged, not thrown, so callers cannot tell if buffered data was lost.
	 */
	@Override
	public void flush()
	{
		try
		{
			synchronized (OUTPUT_MUTEX)
			{
				outs.flush();
			}
		}
		catch (IOException e)
		{
			log.warn("Error while flushing: " + e, e);
		}
	}


	@Override
	public boolean isSubscribed(String topic)
	{
		return getDefaultNameSpace().isSubscribed(topic);
	}


	@Override
	public boolean isSubscribed(int topic)
	{
		return topicDispatcher.isSubscribed(topic);
	}


	@Override
	public int getTopicId(String topic, boolean requestFromServer)
	{
	  return getDefaultNameSpace().getTopicId(topic, requestFromServer);
	}


	@Override
	public String getTopic(int topicId)
	{
		return topicDispatcher.getTopic(topicId);
	}


	/**
	 * The send time is recorded before the heartbeat goes out, so handleSystem can measure the
	 * answer against it.
	 */
	void sendHeartbeat() throws IOException
	{
		pingReqMillis = System.currentTimeMillis();
		pingReqNanos = System.nanoTime();
		sendSystem(HEARTBEAT, true);
	}


	@ManagedAttribute(description = "Number of messages received through the TCP channel")
	public int getNbTcpMsgRcvd()
	{
		return nbTcpMsgRec.get();
	}


	@ManagedAttribute(description = "Number of messages gaps detected in the UDP stream")
	public int getNbGaps()
	{
		// Read once into a local so a concurrent close cannot swap it between the null check and
		// the call; gives 0 without multicast.
		MulticastReceiver r = receiver;
		return r == null ? 0 : r.getUDP().getGapCount();
	}


	@ManagedAttribute(description = "Number of messages received through the UDP channel")
	public int getNbUDPMsgRcvd()
	{
		MulticastReceiver r = receiver;
		return r == null ? 0 : (int) r.getUDP().getPacketCount();
	}


	@ManagedAttribute(description = "Number of bytes received through the UDP channel")
	public long getNbUDPBytesRcvd()
	{
		MulticastReceiver r = receiver;
		return r == null ? 0 : r.getUDP().getByteCount();
	}


	/**
	 * Written by handleSystem on each heartbeat answer and by calcRoundtrip0; -1 until a
	 * measurement exists or after a failed one.
	 */
	private volatile long lastPing = -1;
	@ManagedAttribute(description = "Ping time with server (ms). -1 if disconnected")
	public long getPing() {
		return lastPing;
	}

	private volatile long lastNanoPing = -1;
	@ManagedAttribute(description = "Ping time with server (ns). -1 if disconnected")
	public long getNanoPing() {
		return lastNanoPing;
	}


	@ManagedAttribute(description = "The host that the client must connect to")
	public String getHost() {
		return ClientInfo.HOST.get(this);
	}


	@ManagedAttribute(description = "The port that the client must connect to")
	public int getPort() {
		return ClientInfo.PORT.getInt(this);
	}


	@ManagedAttribute(description = "The login configured in client (optional)")
	public String getLogin() {
		return info.getProperty("login");
	}


	@Override
	public PublishListener getListener(int topic)
	{
		return topicDispatcher.getListener(topic);
	}


	@Override
	public PublishListener getListener(String topic)
	{
		return getDefaultNameSpace().getListener(topic);
	}
	
	
	/**
	 * Returns null when no multicast receiver exists.
	 */
	public String getStats()
	{
		MulticastReceiver r = receiver;
		return r == null ? null : r.udp.getStats();
	}


	/**
	 * The live reader gets the new setting at once; doConnect applies it to readers created later.
	 */
	@Override
	public void setEnableTimestamps(boolean b)
	{
		super.setEnableTimestamps(b);
		if (asyncReader != null)
			asyncReader.getDataBuffer().setEnableTimestamps(b);
	}


	/**
	 * @deprecated Use get[Last]MsgTimeMillis
	 */
	@Deprecated
	public long getMillis()
	{
		return getLastMsgTimeMillis();
	}


	/**
	 * @deprecated Use get[Last]MsgTimeNanos
	 */
	@Deprecated
	public long getNanos()
	{
		return getLastMsgTimeNanos();
	}


	/**
	 * 0 when no reader is running.
	 */
	@Override
	public long getLastMsgTimeMillis()
	{
		return asyncReader == null ? 0L : asyncReader.getDataBuffer().getMillis();
	}


	@Override
	public long getLastMsgTimeNanos()
	{
		return asyncReader == null ? 0L : asyncReader.getDataBuffer().getNanos();
	}


	public long getBytesReceived()
	{
		return asyncReader == null ? 0L : asyncReader.getDataBuffer().getBytesReceived();
	}


	public void registerMBeans(MonitoredInstancesManager mim)
	{
		mim.addMonitoredInstances("IBus", this);
	}


	@Override
	public long calcRoundtrip()
	{
		return calcRoundtrip0()[0];
	}
	
	public long calcRoundtripNanos(){
		return calcRoundtrip0()[1];
	}
	
	/**
	 * Returns {millis, nanos}. The latch is installed before the heartbeat is sent so a fast
	 * answer cannot be missed; after 2 s, or on any exception, both values become -1.
	 */
	public long[] calcRoundtrip0(){
		final CountDownLatch latch = new CountDownLatch(1);
		pingLatch = latch;
		try
		{
			long time = System.currentTimeMillis();
			long nanos = System.nanoTime();
			sendHeartbeat();
			if (latch.await(2000, TimeUnit.MILLISECONDS)){
				lastPing = (System.currentTimeMillis() - time);
				lastNanoPing = (System.nanoTime() - nanos);
			}
			else
			{
				log.warn("Timeout while waiting for ping request on " + this);
				lastNanoPing = lastPing = -1;
			}
		}
		catch (Exception e)
		{
			if (log.isDebugEnabled()) log.debug(e, e);
			lastPing = -1;
			lastNanoPing = -1;
		}

		return new long[]{lastPing,lastNanoPing};
	}
	
	@Deprecated
	@Override
	public void loadMissingTopicIds(String[] topics){
	}
	
	public int getNumberOfSubscribedTopics(){
		return topicDispatcher.getSubscriptionCount();
	}


	@Override
	public EventQueue getQueue()
	{
		return messageQueue;
	}


	/**
	 * Does nothing while disconnected; doConnect sends every local RPC again once logged on.
	 */
	@Override
	protected void publishRPC(RPCWrapper<?> wrap)
	{
		if(!isConnected() && !isConnecting()) return;		
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// system command: push RPC info to the server
			bout.write(24);
			bout.write(wrap.toBytes());
			byte[] buf = bout.toByteArray();
			if (log.isDebugEnabled())
				log.debug("Sending object definition to server:\n" + new String(buf, 1, buf.length - 1));
			sendSystem(buf, true);
		}
		catch (IOException ex)
		{
			// I/O failures are rethrown unchecked, because the overridden method declares no
			// IOException.
			throw new RuntimeException(ex);
		}
	}


	@Override
	protected RemoteRepos getRemoteRepos()
	{
		return repos;
	}


	/**
	 * Renames the running reader thread and buffer as well, so thread names follow the new log
	 * name.
	 */
	@Override
	public void setLogName(String logName)
	{
		super.setLogName(logName);
		log = Logging.get(BusConnection.class,logName);
		if (asyncReader != null)
		{
			asyncReader.getThread().setName(genTcpThreadName());
			asyncReader.getDataBuffer().setName(logName);
		}
	}


	/**
	 * The same prefix always yields the same instance; a new namespace is created on first
	 * request.
	 */
	@Override
	public synchronized BusClientNameSpace getNameSpace(String prefix) {
		BusClientNameSpace ns = namespaces.get(prefix);
		if (ns == null) {
			ns = new BusClientNameSpace(this, prefix);
			namespaces.put(prefix, ns);
		}
		return ns;
	}
	
	/**
	 * A snapshot taken under the lock, so callers can loop without holding it while namespaces are
	 * added.
	 */
	private synchronized BusClientNameSpace[] getNameSpaces(){
		return namespaces.values().toArray(new BusClientNameSpace[0]);
	}
	
	public BusClientNameSpace getDefaultNameSpace() {
		return defaultNameSpace;
	}

	
	/**
	 * Skipped when the topic has no id (-1) or the client is not connected.
	 */
	void notifyUnsubscribe(int topic) {
		try
		{
			if (topic != -1 && isConnected()) {
				// system command: unsubscribe
				sendSystem(Util.concat24((byte) 18, topic), true);	
			}
		}
		catch (IOException e)
		{
			// hmm, well, doesn't matter now...
			if (log.isDebugEnabled()) log.debug(e, e);
		}		
	}
	
	/**
	 * Unlike notifyUnsubscribe this does not check the connection; a failed send is only logged at
	 * debug level.
	 */
	void notifySubscribe(int topic, boolean flush) {
		try
		{
			// system command: subscribe
			sendSystem(Util.concat24((byte) 17, topic), flush);
		}
		catch (IOException e)
		{
			// hmm, well, doesn't matter now...
			if (log.isDebugEnabled()) log.debug(e, e);
		}		
	}
}
