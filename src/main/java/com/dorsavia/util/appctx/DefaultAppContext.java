/*
 * Keeps services in a map keyed by the canonical class name, with "/name" appended for named
 * services, and guards it with this object's monitor. Listeners are told about each registration
 * only after the lock is released. getOrCreate lets one thread per key run the factory, while
 * other threads wait on a shared CompletableFuture kept in servicesInCreation. Each instance adds
 * itself to AppContextUtils when built and removes itself on dispose, which empties the maps and
 * passes the old services and disposables to Dispose.logDispose.
 */
package com.dorsavia.util.appctx;

import com.dorsavia.Warning;
import com.dorsavia.event.EventListenerList;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An AppContext wrapper for shared objects.
 */
public class DefaultAppContext implements AppContext {

  private static final Log log = Logging.deferred(DefaultAppContext.class);

  /**
   * Keys come from toKey, except in registerService(String, Object) and hasService(String), which
   * use the given string as the key directly. Read and written only under this object's monitor.
   */
  private final Map<String, Object> services;

  /**
   * Holds a future only while a getOrCreate factory is running for that key: from the creator's
   * putIfAbsent until its remove.
   */
  private final Map<String, CompletableFuture<Object>> servicesInCreation;

  private final String name;

  private File saveDir;

  private final ArrayList<Disposeable> disposables;

  /**
   * Atomic so dispose can flip it with compareAndSet without taking the monitor, letting exactly
   * one call do the teardown.
   */
  private final AtomicBoolean disposed = new AtomicBoolean(false);

  private final EventListenerList<AppContextListener> listeners = new EventListenerList<AppContextListener>(AppContextListener.class);

  public DefaultAppContext() {
      this("Default");
  }

  public DefaultAppContext(String name) {
    services = new HashMap<String, Object>();
    servicesInCreation = new HashMap<String, CompletableFuture<Object>>();
    disposables = new ArrayList<Disposeable>();
    this.name = name;
    if (log.isDebugEnabled()) {
        log.debug("Creating " + toString(), new Warning());
    }
    // Lets AppContextUtils.dispose find and dispose this context if it is still active; dispose
    // removes it from that list.
    AppContextUtils.addInstance(this);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  protected void finalize() throws Throwable {
    // A second dispose would be harmless anyway, since dispose only acts when compareAndSet
    // succeeds.
    if (!isDisposed()) {
      dispose();
    }
  }

  @Override
  public <T> void registerService(Class<T> serviceClass, T service) {
    registerService(serviceClass, service, null);
  }

  @Override
  public <T> void registerService(Class<T> serviceClass, T service, String name) {
    // Listeners get the bare canonical name as the type; only the key carries the suffix, e.g.
    // pkg.Foo with name "a" gives key "pkg.Foo/a".
    String key = toKey(serviceClass, name);
    registerService0(serviceClass.getCanonicalName(), name, key, service, true);
  }

  private <T> String toKey(Class<T> serviceClass, String name) {
    String key = serviceClass.getCanonicalName();
    if (name != null) {
        // With a null name the key is the bare canonical name, which is what getService(Class) and
        // hasService(Class) look up.
        key += "/" + name;
    }
    return key;
  }

  @Override
  public <T> T getService(Class<T> serviceClass) {
    return getService(serviceClass, null);
  }

  @Override
  public <T> T getService(Class<T> serviceClass, boolean strict) {
    return getService(serviceClass, null, strict);
  }

  @Override
  public <T> T getService(Class<T> serviceClass, String name) {
    return getService(serviceClass, name, true);
  }

  @Override
  public synchronized <T> T getService(Class<T> serviceClass, String name, boolean strict) {
    String key = toKey(serviceClass, name);
    Object svc = services.get(key) ;
    if (svc != null) {
      // Throws ClassCastException if the String overload stored an object of another type under
      // this class's name.
      return serviceClass.cast(svc);
    } else if (strict) {
      throw new IllegalArgumentException("Service not registered: " + key);
    } else {
      return null;
    }
  }

  @Override
  public<T> T getOrCreate(Class<T> serviceClass, String name, Callable<T> factory) {
    if (disposed.get()) {
      throw new IllegalStateException(this + " is disposed");
    }
    String key = toKey(serviceClass, name);
    AtomicBoolean callFactory = new AtomicBoolean(false);
    CompletableFuture<Object> future = null;
    // get it from the map or create it
    T service;
    synchronized (this) {
      service = serviceClass.cast(services.get(key));
      //  not in the table, make it in cache
      if (service == null) {
        // Only the first thread for a key gets null back and becomes the creator; later threads
        // receive its future and wait on it below. If the service already exists, future stays
        // null and the cached value is returned.
        future = servicesInCreation.putIfAbsent(key, new CompletableFuture<>());
        if (future == null) { // not in progress, this is the creator thread
          callFactory.set(true);
        }
      }
    }
    // call the factory (creator thread only)
    if (callFactory.get()) {
      try {
        service = factory.call();
        synchronized (this) {
          // Registered without notification so listeners are called once, below, outside the lock.
          // A null result or an earlier registration throws here and is handled by the catch,
          // which fails the waiters.
          registerService0(key, null, key, service, false); // no notifications!
          future = servicesInCreation.remove(key);
        }
        // This is the same future the waiting threads hold, so they receive the instance that was
        // just stored.
        future.complete(service);
        // creation complete, notify
        notifyService(serviceClass.getCanonicalName(), name, service);
      } catch (Throwable e) {
        log.error(e, "%s creation failed: %s", serviceClass, e);
        synchronized (this) {
          // Removing the entry before failing the future lets a later call run the factory again.
          future = servicesInCreation.remove(key);
        }
        future.completeExceptionally(e);
        // Any Throwable, checked or not, reaches the caller as a RuntimeException.
        throw new RuntimeException(e);
      }
    }
    // wait and get the result
    if (future != null) { // creation in progress, wait and use
      // The creator also gets here with its completed future, so get returns at once. Waiters
      // block until it completes, and a failed creation reaches them as a RuntimeException
      // wrapping an ExecutionException.
      try {
        service = serviceClass.cast(future.get());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return service;
  }

  @Override
  public <T> T getOrCreate(Class<T> serviceClass, Callable<T> factory) {
    return getOrCreate(serviceClass, null, factory);
  }

  @Override
  public <T> T putIfAbsent(Class<T> serviceClass, String name, T instance) {
    String key = toKey(serviceClass, name);
    Object old = null;
    // Checking and inserting under one lock stops two callers from both registering.
    // registerService0 takes the same monitor again, which Java's reentrant locks allow.
    synchronized (this) {
      old = services.get(key);
      if (old == null) {
        registerService0(serviceClass.getCanonicalName(), name, key, instance, false);
      }
    }
    if (old == null) {
      notifyService(serviceClass.getCanonicalName(), name, instance);
    }
    // Returns null when this call stored the instance, otherwise the existing value.
    return serviceClass.cast(old);
  }

  @Override
  public <T> T putIfAbsent(Class<T> serviceClass, T instance) {
    return putIfAbsent(serviceClass, null, instance);
  }

  @Override
  public void registerService(String serviceClassName, Object instance) {
    // The string is both the type and the key, so registering under a class's canonical name makes
    // the service visible to getService(Class).
    registerService0(serviceClassName, null, serviceClassName, instance, true);
  }

  private void registerService0(String serviceClassName, String name, String key, Object instance, boolean notify) {
    if (disposed.get()) {
      throw new IllegalStateException(this + " is disposed");
    }
    if (instance == null) {
      throw new NullPointerException("Null service");
    }
    synchronized (this) {
      // A duplicate key throws instead of replacing the existing service.
      if (services.containsKey(key)) {
        throw new IllegalArgumentException("Service already registered: " + key);
      }
      services.put(key, instance);
    }
    // Notification runs outside the monitor, so a listener may call back into this context.
    if (notify) {
      notifyService(serviceClassName, name, instance);
    }
  }

  private void notifyService(String type, String name, Object wrapper) {
    for (AppContextListener lis : listeners.getListenerList()) {
      try {
        lis.onServiceRegistered(type, name, wrapper);
      } catch (Exception e) {
        // A failing listener is logged, and the remaining listeners are still called.
        log.error(e);
      }
    }
  }

  @Override
  public boolean hasService(Class<?> service) {
    return hasService(service.getCanonicalName());
  }

  @Override
  public boolean hasService(Class<?> service, String name) {
    return hasService(toKey(service, name));
  }

  @Override
  public synchronized boolean hasService(String serviceClass) {
    return services.containsKey(serviceClass);
  }

  @Override
  public void dispose() throws Exception {
    if (log.isDebugEnabled()) {
        log.debug("Dispose " + this);
    }
    // Later calls only log. The state is copied under the lock and disposed of outside it, so
    // disposal code never runs while holding this monitor.
    if (disposed.compareAndSet(false, true)) {
      AppContextUtils.removeInstance(this);
      Object oldServices[], oldDisposables[];
      synchronized(this) {
        oldServices = services.values().toArray();
        services.clear();
        servicesInCreation.clear();
        oldDisposables = disposables.toArray();
        disposables.clear();
      }
      Dispose.logDispose("Disposing service %s from " + this, oldServices);
      Dispose.logDispose("Dispose %s from " + this, oldDisposables);
    }
  }

  public File getSaveDir() {
    return saveDir;
  }

  public void setSaveDir(File saveDir) {
    // Only the first non-null directory is kept; later calls are ignored.
    if (this.saveDir == null) {
      this.saveDir = saveDir;
    }
  }

  @Override
  public synchronized void addDisposeable(Disposeable disposable) {
    if (disposed.get()) {
      throw new IllegalStateException(this + " is disposed");
    }
    this.disposables.add(disposable);
  }

  @Override
  public boolean isDisposed() {
    return disposed.get();
  }

  @Override
  public void addListener(AppContextListener listener) {
    listeners.add(listener);
  }

  @Override
  public String toString() {
    return "AppContext-" + name + "-" + Integer.toHexString(hashCode());
  }

  public synchronized void logContextContent() {
    StringBuilder sb = new StringBuilder();
    for (String key : services.keySet()) {
      Object service = services.get(key);
      sb.append(String.format("   Service %s: %s\n", key, service.getClass().getCanonicalName()));
    }
    log.info("Dumping %s content:\n%s", toString(), sb);
  }

}
