package com.dorsavia.ibus.srv;

import com.dorsavia.util.Disposeable;
import com.dorsavia.util.HasProperties;
import com.dorsavia.util.appctx.AppContext;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Interface to a IBus Server.
 * 
 * This interface should contain only "useful" methods.
 * Methods that maintain backward compatibility or that
 * are meant to be used internally must go to IBusServerDeprecated.
 */
public interface IBusServer extends IBusServerDeprecated, HasProperties, Disposeable
{
	AppContext getContext();
	
	/**
	 * Create a new local client to the server.
	 * 
	 * @deprecated Prefer the signature with a logName 
	 */
	@Deprecated
	LocalClient getLocalClient(boolean register);
	
	/**
	 * Create a new local client to the server, with an explicit log name.
	 */
	LocalClient getLocalClient(boolean register, String logName);
	
	/**
	 * Specifies a method that the server will call when receiving a login message,
	 * to check that the account exists, and to obtain a list of rights. 
	 */
	void setLoginChecker(LoginChecker checker);

	/**
	 * Disconnects all clients, and stop the server and release resources.
	 */
	@Override
	void dispose();

	ClientRef getSession(int clientId, boolean strict);
	
	/**
	 * Kicks a client : disconnects it, and deletes all references to this client.
	 * Note : it does not prevent the client from reconnecting.
	 */
	void kick(ClientRef client);

	/**
	 * gets a Topic's name using its Id
	 */
	String getTopic(int topicId);
	
	/**
	 * Sends a raw peer-to-peer message.
	 */
	void sendPeer(int toId, byte[] header, byte[] payload, int offset, int length, boolean ack) throws IOException;
	
	/**
	 * Tests whether there is any implementation behind the multicast methods.
	 */
	boolean isMulticastEnabled();
	
	void initAcceptors() throws UnknownHostException, IOException;
	
	Iterable<IBusAcceptor> getAcceptors();

	int getLocalPort();
	
	/**
	 * Variant of setLoginChecker keyed by a protocol name.
	 */
	void setLoginChecker(String proto, LoginChecker checker);

	/**
	 * Disconnects all clients and prevent new connections.
	 */
	void disconnect();
	
	IBusServer init() throws Exception;

	/**
	 * Listener add and remove methods come in pairs. Unregister with the same method family that
	 * was used to register.
	 */
	void addSubscriptionListener(SubscriptionListener listener);

	void removeSubscriptionListener(SubscriptionListener listener);

	void addClientConnectionListener(ClientConnectionListener listener);

	void removeClientConnectionListener(ClientConnectionListener listener);

	void addNameSpaceHelper(NameSpaceHelper helper);
	
	/**
	 * Gets the namespace with the provided name. If it does not exist, it will be created.
	 */
	ServerNameSpace getNameSpace(String name);

	/**
	 * Gets the namespace with the provided name. If it does not exist but create is true, it will be created.
	 */
	ServerNameSpace getNameSpace(String name, boolean create);
	
	/**
	 * Writes mapping files into the given directory and returns a string. I/O failures surface as
	 * IOException.
	 */
	public String generateMappingFiles(File dir) throws IOException;
}
