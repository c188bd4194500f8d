package com.dorsavia.soa;

import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.appctx.AppContext;

import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

/**
 *
 * Entry point to interact with SOA components running in the same process.<br/>
 * Each SOAContext defines a set of local services, offered to remote applications.<br/>
 * A particular set of local services can be modelled as a <i>service plugin</i>
 * ({@see com.dorsavia.soa.SPService}).<br/>
 * An application can instantiate several contexts by calling
 * {@link SOAContextFactory#createClient(String, com.dorsavia.fmk2.util.cfg.Config) } to access remote services.
 *
 */
public interface SOAContext extends Disposeable {

  /**
   * Host id under which SOAContextFactory.connect registers the SOA server's host info. connect
   * writes the same literal, so both must change together.
   */
  public static final String ROOT_HOST = "$ROOT_HOST";

  /**
   * registers a local (non-networked) service.
   *
   * @param serviceInterface a registered interface deriving from {@link com.dorsavia.soa.Service Service}.
   * @param service the service instance.
   * @param serviceName a unique instance name.
   * @param shared whether the service is shared
   * @return a <code>Promise</code> providing a <code>ServiceInfo</code> on resolution.
   */
  @Deprecated
  public <T extends Service<T>> Promise<ServiceInfo> registerService(Class<T> serviceInterface, T service, String serviceName, boolean shared);

  /**
   * registers a local (non-networked) service.
   *
   * @param service the service instance.
   * @return a <code>Promise</code> providing a <code>ServiceInfo</code> on resolution.
   */
  public <T extends Service<T>> Promise<ServiceInfo> registerService(T service);

  /**
   * registers a local (non-networked) service.
   *
   * @param service the service instance.
   * @param shared whether the service is shared
   * @return a <code>Promise</code> providing a <code>ServiceInfo</code> on resolution.
   */
  public <T extends Service<T>> Promise<ServiceInfo> registerService(T service, boolean shared);

  /**
   * registers a local (non-networked) service.
   *
   * @param serviceInterface a registered interface deriving from {@link com.dorsavia.soa.Service Service}.
   * @param service the service instance.
   * @return a <code>Promise</code> providing a <code>ServiceInfo</code> on resolution.
   */
  public <T extends Service<T>> Promise<ServiceInfo> registerService(Class<T> serviceInterface, T service);

  /**
   * Blocking counterpart of queryService(Class, String). The calling thread is held until the
   * lookup completes or fails, or until timeout elapses.
   */
  public <T extends Service<T>> T queryService(Class<T> type, String name, long timeout) throws InterruptedException, TimeoutException, ExecutionException;

  /**
   * Returns the API registered for apiType, creating it from impl only when none exists yet.
   */
  public <T extends API<T>> T getOrAddAPI(Class<T> apiType, Class<? extends T> impl);

  /**
   * Same as above, but an absent API is built by factory with this context as its argument.
   */
  public <T extends API<T>> T getOrAddAPI(Class<T> apiType, Function<SOAContext, ? extends T> factory);

  public <T extends API<T>> T getOrAddAPI(Class<T> type);

  /**
   * Adds the API if it is absent. The promise settles through the API's own onReady(), not when
   * the instance is created.
   */
  public default <T extends API<T>> Promise<T> getAPI(Class<T> apiType) {
    return this.<T>getOrAddAPI(apiType).onReady();
  }
  
  /**
   * 
   * Returns the locally registered service with the specified type and name.
   */
  public Service<?> getService(String fullClassName, String name);

  /**
   * 
   * Returns the locally registered service with the specified type and name.
   */
  public <T extends Service<T>> T getService(Class<T> serviceInterface, String serviceName);

  public String getProcessId();
  
  public String getHostId();
  
  public ProcessInfo getProcessInfo();
  
  public String getCurrentNetwork();

  /**
   * Returns a local or remote service instance of the given type.
   *
   * @param <T> a service interface.
   * @param type a network service interface (deriving from {@link com.dorsavia.soa.Service Service})
   * @return a <code>Promise</code> providing a service instance on resolution.
   *
   */
  public <T extends Service<T>> Promise<T> queryService(Class<T> type);

  public <T extends Service<T>> Promise<T> selectService(boolean embedded, Class<T> type, Object... filters);

  /**
   * Returns a local or remote service instance with the given type and name.
   *
   * @param <T> a service interface.
   * @param type a network service interface (deriving from {@link com.dorsavia.soa.Service Service})
   * @param serviceName the service instance name
   * @return a <code>Promise</code> providing a service instance on resolution.
   */
  public <T extends Service<T>> Promise<T> queryService(Class<T> type, String serviceName);

  /**
   * Locate all service instances (local or remote) deriving from the given interface.
   *
   * @param <T> a service interface.
   * @param type a network service interface (deriving from {@link com.dorsavia.soa.Service Service})
   * @param subscriber a subscriber receiving service locations as events.
   * @return a Subscription that can be used to unregister the subscriber.
   */
  public <T extends Service<T>> Subscription locate(Class<T> type, ServiceLocationSubscriber subscriber);

  /**
   * 
   * Locates all service instances of the given type, using the given properties.
   * 
   * @param <T>
   * @param type
   * @param subscriber
   * @param config
   * @return 
   */
  public <T extends Service<T>> Subscription locate(Class<T> type, ServiceLocationSubscriber subscriber, Properties config);

  /**
   * Locate all service instances (local or remote) deriving from the given interface.
   *
   * @param classOrInterfaceName a network service interface name (deriving from {@link com.dorsavia.soa.Service Service})
   * @param subscriber a subscriber receiving service locations as events.
   * @return a Subscription that can be used to unregister the subscriber.
   */
  public Subscription locate(String classOrInterfaceName, ServiceLocationSubscriber subscriber);

  /**
   * Locate all service instances (local or remote).
   * @param subscriber a subscriber receiving service locations as events.
   * @return a Subscription that can be used to unregister the subscriber.
   */
  public Subscription locateAll(ServiceLocationSubscriber subscriber); 

  /**
   * Adds a disposeable to be disposed (closed) when this context is disposed.
   * @param service the service to be disposed.
   */
  public void addDisposeable(Disposeable service);

  /**
   * Adds a disposeable to be disposed (closed) when this context is disposed.
   * @param service the service to be disposed.
   */
  public void addDisposeable(Disposeable service, boolean detachFromManager);

  /**
   * Register a service monitoring callback
   * @param monitor the listener to add
   */
  public void addMetaListener(ServiceMetaListener monitor);

  /**
   * unregister a service monitoring callback
   * @param listener the listener to remove
   */
  public void removeMetaListener(ServiceMetaListener listener);

  /**
   * UnknownHostException here resolves to this package's type, not java.net's, since java.net is
   * not imported.
   */
  public HostInfo getHostInfo(String hostName) throws UnknownHostException;

  public String getHostAddress(String hostName) throws UnknownHostException;
  
  /**
   * 
   * @return an event queue.
   */
  public EventQueue getEventQueue();

  /**
   * @deprecated
   */
  @Deprecated
  public Promise<User> authenticate(String clientCredentials, String serverCredentials);

  /**
   * 
   * @param login
   * @param password
   * @return resolves to the user that was logged in.
   */
  public Promise<User> authenticateWithPassword(String login, char[] password);

  public Promise<ResetPasswordResponse> sendResetPassword(String email);

  public Promise<Boolean> isResetPasswordActivated();

  /**
   *
   * Checks the password of the current user.
   *
   * @return a <code>Promise</code> providing a <code>User</code> object on resolution.
   */
  public Promise<User> checkPassword(String passwordSalt);
  /**
   * char[] form of checkPassword; unlike a String, the caller can clear the array after use.
   */
  public Promise<User> checkPassword(char[] passwordSalt);

  @Deprecated
  public default Promise<User> updatePassword(String username, String oldPassword, String newPassword) {
    // Both passwords are copied into new char arrays before delegating. A null password throws
    // NullPointerException here, before any request is made.
    return updatePassword(username, oldPassword.toCharArray(), newPassword.toCharArray());
  }

  /**
   *
   * Update the password for the given user.
   *
   * @param username
   * @param oldPassword
   * @param newPassword
   * @return the updated user
   */
  public Promise<User> updatePassword(String username, char[] oldPassword, char[] newPassword);

  public Promise<String> authenticateWithToken(String token);

  public User getUser();

  public long getRequestTimeout();

  public String getRunDir();

  
  /**
   * Registers a callback that will be called once this context is authenticated.
   */
  public void whenAuthenticated(Runnable callback);
  
  /**
   * 
   * @return Completes when the {@link SOAContext} has been authenticated.
   */
  public default Promise<SOAContext> whenAuthenticated() {
    PromiseImpl<SOAContext> promise = new PromiseImpl<>();
    // Each call makes a new promise and registers another callback, so repeated calls pile up
    // callbacks. tryResolve keeps a second firing of the same callback from failing on an
    // already-resolved promise.
    whenAuthenticated(() -> promise.tryResolve(this));
    return promise;
  }

  /**
   * 
   * Registers a callback which will be fired when an authentication is lost. 
   */
  public void whenAuthenticationLost(Runnable callback);

  /**
   * 
   * @param hook handles kill requests
   */
  public void registerKillHook(Function<KillRequest, Promise<KillResponse>> hook);

  /**
   * 
   * @return a <code>Promise</code> resolving to this context once it is active.
   */

  public Promise<SOAContext> onActivate();

  public Promise<ClockInfo> getClockInfo(Service<?> serviceInstance);

  public boolean isSuspended();

  public AppContext getAppContext();

  public void exit(int exitCode);
  
  /**
   * No-op by default.
   */
  public default void logContextContent() {
  }

  /**
   * When true, SOAContextFactory.connect sends the host id as clientHost and starts the
   * multiplexer before the bus client is created.
   */
  public boolean isAcceptor();

}
