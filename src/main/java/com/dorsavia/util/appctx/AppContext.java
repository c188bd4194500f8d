package com.dorsavia.util.appctx;

import com.dorsavia.util.Disposeable;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Registry of service instances keyed by interface name, optionally with a service name. A
 * disposed context refuses new registrations and releases what it held.
 */
public interface AppContext extends Disposeable {

  /**
   * Label for this context. It appears in toString() and in the warnings AppContextUtils logs.
   */
  public String getName();

  /**
   * Register a service.
   * @param serviceClass registered Service interface
   * @param instance service as an implementation of the Service interface
   * @param <T> interface name
   * @throws IllegalStateException shortly after dispose()
   * @throws NullPointerException null service instance
   */
  public <T> void registerService(Class<T> serviceClass, T instance);

  /**
   * Register a service.
   * @param serviceClass registered Service interface
   * @param instance service as an implementation of the Service interface
   * @param name service name
   * @param <T> interface name
   * @throws IllegalStateException shortly after dispose()
   * @throws NullPointerException null service instance
   */
  public <T> void registerService(Class<T> serviceClass, T instance, String name);

  /**
   * Register a service.
   * @param serviceClassName registered Service interface name
   * @param instance service as an implementation of the Service interface
   * @throws IllegalStateException shortly after dispose()
   * @throws NullPointerException null service instance
   */
  public void registerService(String serviceClassName, Object instance);
  /**
   * Get a service from its interface
   * @param serviceClass registered Service interface
   * @param <T> interface name
   * @return the service instance
   * @throws IllegalArgumentException if no service with this name was found
   * @see #getService(Class, boolean)
   * @see #getOrCreate(Class, Callable)
   */
  public <T> T getService(Class<T> serviceClass);

  /**
   * Get a service from its interface
   * @param serviceClass registered Service interface
   * @param <T> interface name
   * @param strict true if this method raises IllegalArgumentException when no service is found
   * @return the service instance or null
   * @throws IllegalArgumentException if no service with this name was found and strict == true
   * @see #getService(Class)
   * @see #getOrCreate(Class, Callable)
   */
  public <T> T getService(Class<T> serviceClass, boolean strict);

  /**
   * Get a service from its interface
   * @param serviceClass registered Service interface
   * @param name service name
   * @param <T> interface name
   * @return the service instance
   * @throws IllegalArgumentException if no service with this name was found
   * @see #getService(Class)
   * @see #getOrCreate(Class, Callable)
   */
  public <T> T getService(Class<T> serviceClass, String name);

  /**
   * Get a service from its interface
   * @param serviceClass registered Service interface
   * @param name service name
   * @param strict true if this method raises IllegalArgumentException when no service is found
   * @param <T> interface name
   * @return the service instance or null
   * @throws IllegalArgumentException if no service with this name was found and strict == true
   * @see #getService(Class)
   * @see #getOrCreate(Class, Callable)
   */
  public <T> T getService(Class<T> serviceClass, String name, boolean strict);

  /**
   * Get a service or create it if absent (synchronized)
   * @param serviceClass registered Service interface
   * @param name service name
   * @param <T> interface name
   * @param factory lambda to create the service using some args
   * @return the service instance or null
   * @throws IllegalStateException shortly after dispose()
   * @see #getService(Class)
   */
  public <T> T getOrCreate(Class<T> serviceClass, String name, Callable<T> factory);

  /**
   * Get a service or create it if absent (synchronized)
   * @param serviceClass registered Service interface
   * @param <T> interface name
   * @param factory lambda to create the service using some args
   * @return the service instance or null
   * @throws IllegalStateException shortly after dispose()
   * @see #getService(Class)
   */
  public <T> T getOrCreate(Class<T> serviceClass, Callable<T> factory);

  /**
   * Set a service default if absent
   * @param serviceClass registered Service interface
   * @param <T> interface name
   * @param instance service
   * @return null if successful, previous value if not
   * @throws IllegalStateException if this context was disposed
   * @throws NullPointerException if instance is null
   * @see #getService(Class)
   */
  public <T> T putIfAbsent(Class<T> serviceClass, T instance);

  /**
   * Set a service default if absent
   * @param serviceClass registered Service interface
   * @param name service name
   * @param <T> interface name
   * @param instance service
   * @return null if successful, previous value if not
   * @throws IllegalStateException if this context was disposed
   * @throws NullPointerException if instance is null
   * @see #getService(Class)
   */
  public <T> T putIfAbsent(Class<T> serviceClass, String name, T instance);

  /** @return true if the class is mapped to a registered service without name */
  public boolean hasService(Class<?> service);

  /** @return true if the class is mapped to a registered service with the given name */
  public boolean hasService(Class<?> service, String name);

  /** @return true if a service is registered under the given key */
  public boolean hasService(String serviceClassName);

  /**
   * Directory for saved files. It may be null until setSaveDir has been called.
   */
  public File getSaveDir();

  /**
   * DefaultAppContext keeps the first non-null directory and ignores every later call.
   */
  public void setSaveDir(File saveDir);

  /**
   * Objects added here are released when the context is disposed. Adding one after dispose()
   * throws IllegalStateException.
   */
  public void addDisposeable(Disposeable disposable);

  /**
   * Listeners are called after the service is stored. An exception from one listener is logged,
   * and the others still run.
   */
  public void addListener(AppContextListener listener);

  /**
   * True once dispose() has begun. It never reverts to false.
   */
  public boolean isDisposed();

}
