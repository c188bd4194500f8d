/*
 * Registry of the services hosted in this process, keyed by ServiceInfo.toKey of the interface
 * class name and the service name. Registering wraps an implementation in a LocalServiceInfo and
 * stores it; lookups return the implementation, or null if none is registered. dispose disposes
 * every registered service and empties the registry.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.soa.Service;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

public class LocalServices implements Disposeable {

    private final Hashtable<String, LocalServiceInfo<?>> map = new Hashtable<>();
    private final SOAContextImpl ctx;


    public LocalServices(SOAContextImpl ctx) {
        this.ctx = ctx;
    }

    public <T extends Service> T getService(Class<T> type, String name) {
        return getService(type.getName(), name);
    }

    public <T extends Service> T getService(String type, String name) {
        ServiceInfo info = map.get(ServiceInfo.toKey(type, name));
        if (info == null) {
            return null;
        }
        // Unchecked cast: asking for the wrong type is only noticed where the caller uses the
        // result.
        return (T) info.getImpl();
    }

    public <T extends Service> boolean hasService(Class<T> type, String name) {
        return map.containsKey(ServiceInfo.toKey(type.getName(), name));
    }

    public void remove(String type, String name) {
        // Removal only drops the entry; the service is not disposed.
        map.remove(ServiceInfo.toKey(type, name));
    }


    /**
     * register a server service.
     *
     * @param impl the implementation of the service.
     * @param <T>  parameterized type of the service.
     */

    public <T extends Service<T>, I extends T> LocalServiceInfo<T> registerService(I impl, boolean shared) {
        LocalServiceInfo<T> info = new LocalServiceInfo<>(ctx, impl, shared);
        register(info);
        return info;
    }

    private <T extends Service<T>> void register(LocalServiceInfo<T> info) {
        // A second registration with the same type and name replaces the earlier entry.
        map.put(ServiceInfo.toKey(info.getType(), info.getName()), info);
    }

    @Override
    public void dispose() throws Exception {
        Dispose.dispose(map.values());
        map.clear();
    }

    /**
     * get all the shared services
     * around the current process.
     *
     * @return the list of the services.
     */

    public Collection<LocalServiceInfo<?>> getSharedServices() {

        ArrayList<LocalServiceInfo<?>> res = new ArrayList<>();
        // Copies the values to an array first, so the loop runs over a snapshot while other
        // threads may change the map.
        for (LocalServiceInfo<?> info : map.values().toArray(new LocalServiceInfo<?>[0])) {
            if (info.isShared()) {
                res.add(info);
            }
        }
        return res;

    }

    /**
     * get all the services
     * around the current process.
     *
     * @return the list of the services.
     */

    protected Collection<LocalServiceInfo<?>> getAllServices() {
        synchronized (this) {
            // Returns a copy, so callers can iterate without being affected by later
            // registrations.
            return new ArrayList<>(map.values());
        }
    }
}
