/*
 * Creates a resource on the first get, either from a supplier or from an overriding init().
 * Double-checked locking on a volatile field lets later reads skip the lock. After dispose, a get
 * that finds no resource throws DisposedException, and the resource held at dispose time is
 * disposed outside the lock.
 */
package com.dorsavia.fmk2.util;

import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.DisposedException;

import java.util.function.Supplier;

/**
 * Lazy initializer using a supplier or overriding {@link LazyInitializer#init()}
 * @param <T> type of the lazily created resource
 */
public class LazyInitializer<T> implements Disposeable {
    private final Supplier<T> supplier;
    private volatile T resource;
    private boolean disposed;

    public LazyInitializer(Supplier<T> supplier) {
        this.supplier = supplier;
        this.disposed = false;
    }
    
    /**
     * The supplier is null here, so subclasses using this constructor must override init().
     */
    protected LazyInitializer() {
    	this(null);
    }
    public T get() {
    	return get(true);
    }

    public T get(boolean init) {
        T t = this.resource;
        if (t == null) {
			synchronized (this) {
				if(disposed) {
		        	throw new DisposedException();
		        }
				t = this.resource;
				// get(false) only peeks: it returns null rather than creating the resource.
				if (t == null && init) {
					t = init();
	                this.resource = t;
				}
			}
        }
        return t;
    }
    
    protected T init() {
		return supplier.get();
	}

	@Override
    public void dispose() throws Exception {
		final T r;
        synchronized(this) {
        	this.disposed = true;
        	r = this.resource;
    		this.resource = null;
        }
		Dispose.dispose(r);
    }
}
