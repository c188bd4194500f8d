package com.dorsavia.ibus;

import com.dorsavia.event.EventQueue;
import com.dorsavia.ibus.clt.AsyncRequest;
import com.dorsavia.io.custom.CustomSerializer;
import com.dorsavia.net.Connectable;
import com.dorsavia.util.HasProperties;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.request.RequestTimeoutException;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * IBus publish/subscribe (pub/sub) client. Allows the client to:
 * <ul>
 * <li>subscribe to topics</li>
 * <li>publish to topics</li>
 * <li>send data to a peer client</li>
 * <li>make request/replies to a peer client</li>
 * </ul>
 * Two modes can be used to configure the IBus client:
 * <ul>
 * <li><strong>Programmatic configuration</strong>: using {@link IBusClient} API
 * like {@link #setListener(DataListener)}, {@link #setMessageQueue(EventQueue)}
 * and others...</li>
 * <li><strong>Through {@link IBusFactory}</strong>: using properties like
 * {@link ClientInfo#HOST} to configure the
 * client when you call {@link IBusFactory#createClient(AppContext, Properties)}.
 * </li>
 * </ul>
 * 
 * This class extends from {@link Connectable} to allow you to handle the
 * connection/disconnection of this client.<br>
 * Additionally, extends {@link HasProperties} to allows additional feature that
 * are configured through raw properties.<br>
 * Finally, by being a {@link RPCv1}, it allows to register remote procedures.
 * <p>
 * Note that certain methods only work if the IBusClient is connected (methods
 * that need communication, e.g. request/reply, publishment).
 * 
 * Usage: <h3>Creating a client</h3>
 * 
 * <pre>
 * IBusClient client = IBusFactory.createClient(...);
 * </pre>
 * 
 * <h3>Starting and stopping a client</h3>
 * <pre>
 * client.connect();
 * //send messages
 * client.disconnect();
 * </pre>
 * 
 * 
 *
 */
public interface IBusClient extends Connectable, HasProperties, RPCv1, RPCv2, IbusClientDeprecated {

	/**
	 * Sets login data to send to server on connect.
	 * 
	 * @param data
	 *            login data or <code>null</code> to set no data.
	 */
	void setLoginData(Map<String, Object> data);

	/**
	 * Adds some data to the data to send to server on connect.<br>
	 * To clear login data, use {@link #setLoginData(Map)}.
	 * 
	 * @param key
	 *            key of login data.
	 * @param obj
	 *            data associated with the key.
	 */
	void addLoginData(String key, Object obj);

	/**
	 * Retrieves login data to send to server on connect.<br>
	 * the returned map is an unmodifiable view of the login data.
	 * 
	 * @return the login data or <code>null</code> if none have been set.
	 */
	Map<String, Object> getLoginData();

	/**
	 * Identifier of this client.
	 */
	int getId();

	/**
	 * Retrieves data on the server if this <code>IBusClient</code> is connected
	 * 
	 * @return a {@link Map} of server data, or <code>null</code> if not
	 *         connected.
	 */
	Map<?, ?> getServerData();

	/**
	 * Blocks the calling thread until the peer replies. Throws RequestTimeoutException when no
	 * reply arrives in time and InterruptedException when the waiting thread is interrupted.
	 */
	byte[] sendRequest(int clientId, byte[] data) throws RequestTimeoutException, InterruptedException, RemoteException, IOException;

	byte[] sendRequest(int clientId, byte[] data, int offset, int size) throws RequestTimeoutException, InterruptedException, RemoteException, IOException;

	/**
	 * timeout applies to this call only.
	 */
	byte[] sendRequest(int clientId, byte[] data, int offset, int size, long timeout)
			throws RequestTimeoutException, InterruptedException, RemoteException, IOException;

	/**
	 * Returns at once. The outcome reaches listener, including onTimeout and onInterrupt, which
	 * AbstractRequestListener routes to onError.
	 */
	void sendAsyncRequest(int clientId, byte[] data, final RequestListener listener);

	void sendAsyncRequest(int clientId, byte[] data, int offset, int size, final RequestListener listener);

	void sendAsyncRequest(int clientId, byte[] data, int offset, int size, long timeout, final RequestListener listener);

	/**
	 * reqId and clientId identify the request being answered.
	 */
	void reply(final int reqId, final int clientId, byte[] data) throws IOException;

	void reply(final int reqId, final int clientId, byte[] data, int offset, int size, boolean needsCopy)
			throws IOException;

	void reply(final int reqId, final int clientId, byte[] data, int offset, int size, boolean needsCopy, boolean toAll)
			throws IOException;

	/**
	 * Throws UnknownBusIDException when clientId does not match a known peer.
	 */
	void sendToPeer(int clientId, byte[] data) throws IOException, UnknownBusIDException;

	void sendToPeer(int clientId, byte[] data, int offset, int size, boolean needsCopy) throws UnknownBusIDException, IOException;

	void publish(int topicId, byte[] data) throws IOException;

	/**
	 * Topic ids come from getTopicId. The String overloads take the topic name instead.
	 */
	void publish(int topicId, byte[] data, int offset, int size, boolean needsCopy) throws IOException;

	void publish(String topic, byte[] data) throws IOException;

	void publish(String topic, byte[] data, int offset, int size, boolean needCopy) throws IOException;

	/**
	 * Sets up a {@link DataListener} which will be used in case of reception of
	 * a message related to unknown topic.
	 * 
	 * @param l
	 *            {@link DataListener} to use with unknown topics message
	 *            reception.
	 */
	void setListener(final DataListener l);

	void subscribe(String topic, PublishListener listener);

	/**
	 * topics and listeners are paired by index.
	 */
	void subscribe(String[] topics, PublishListener[] listeners, boolean doNotSend);

	void subscribe(final String topic, final PublishListener listener, final TopicListener tlis);

	int unsubscribe(final String topic);

	void flush() throws IOException;

	/**
	 * create decides whether a topic that is not yet known gets an id.
	 */
	int getTopicId(String topic, boolean create);

	/**
	 * Retrieves topic name associated with the ID
	 * 
	 * @param topicId
	 *            topic ID
	 * @return the topic name. This might return <code>null</code>.
	 */
	String getTopic(int topicId);

	boolean isSubscribed(String topic);

	boolean isSubscribed(int topicId);

	void publishToPeer(int clientId, String topic, byte[] data, int offset, int size, boolean needsCopy)
			throws IOException;

	void publishToPeer(int clientId, String topic, byte[] data) throws IOException;

	void publishToPeer(int clientId, int topicId, byte[] data) throws IOException;

	void publishToPeer(int clientId, int topicId, byte[] data, int offset, int size, boolean needsCopy)
			throws IOException;

	/**
	 * Replies a small error message to a request from a client.
	 */
	void replyError(int reqId, int clientId, byte[] data) throws IOException;

	/**
	 * includeStack controls whether the stack trace of e is sent along with the error.
	 */
	void replyError(int reqId, int clientId, Throwable e, boolean includeStack) throws IOException;

	void replyThrowable(int reqId, int clientId, Throwable t) throws IOException;

	void replyStack(int reqId, int clientId, Throwable t) throws IOException;

	void setErrorHandler(ErrorHandler handler);

	/**
	 * Redeclared to return Properties.
	 */
	@Override
	Properties getProperties();

	void unsubscribeAll();

	/**
	 * Retrieves the listener associated with a topic ID.
	 * 
	 * @param topicId
	 *            topic ID
	 * @return the {@link PublishListener} associated with that topic.
	 */
	PublishListener getListener(int topicId);

	PublishListener getListener(String topicName);

	IBusClient setName(String name);

	String getName();

	void setMessageQueue(EventQueue msgQueue);

	long calcRoundtrip();

	void loadMissingTopicIds(String[] topics);

	void setEnableTimestamps(boolean enableTimestamps);

	long getLastMsgTimeMillis();

	long getLastMsgTimeNanos();

	void addLoginData(Map<?, ?> data);

	/**
	 * listener may be null, as the one-argument overload shows.
	 */
	P2PSocket createSocket(final int clientId, final RequestListener listener);

	/**
	 * Shorthand for createSocket with no listener.
	 */
	default P2PSocket createSocket(final int clientId) {
		return createSocket(clientId, null);
	}

	void setSocketAcceptor(final P2PSocketAcceptor acceptor);

	EventQueue getQueue();

	void setDefaultTimeout(long millis);

	<T> void addSerializer(int id, Class<T> cls, CustomSerializer<T> serializer);

	boolean isSvcAvailable(String service);

	int getRPCCallerId();

	void setLogName(String name);

	/**
	 * Synchronize this client with the server that it is connected to.<br>
	 * Will throw an exception if called from the dispatch thread.<br>
	 * Won't do anything if the client is not connected.
	 * 
	 * @param delay
	 *            max time to wait for sync.
	 * @throws InterruptedException
	 *             on interruption.
	 */
	void sync(long delay) throws InterruptedException;

	/**
	 * Returns the topic namespace for prefix; see ClientNameSpace.
	 */
	ClientNameSpace getNameSpace(String prefix);

	void sendAsyncRequest(AsyncRequest request);

	int generateRequestId();

	/**
	 * Enable an encrypted communication with the associated bus server instance.
	 * Will throw an exception if asymetric key encryption is not enabled in setup.<br>
	 * <p>
	 * The encrypted communication will start immediately.
	 * <p>
	 * Note that clients/services use encryption only if both client and server have key encryption enabled.
	 * @param stable true if the encrypted exchange should be mainly one way: the server encrypt messages only for
	 *               specified targets and not systematically. Set to false for normal usage.
	 * @throws RuntimeException if the connection does not support key encryption/the instance does not have key
	 * encryption enabled.
	 */
	boolean enableEncryption(boolean stable);

	int getSlaveSocketBufferSize();

	void setSlaveSocketBufferSize(int slaveSocketBufferSize);

	/**
	 * Retrieves Application context.<br>
	 * A context is available all time for IBusServers and ConnectionFactories. It is available during connection only for IBusClients
	 * @return the application context or null if not yet in connection.
	 * @see IBusClient
	 */
	AppContext getContext();
}
