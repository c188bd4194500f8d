/*
 * Caches one IEventQueue per name and builds missing ones with EventQueueBuilder, using the shared
 * prefix, context and lowLatency flag. Subclasses can override createQueue or createQueueBuilder
 * to change how queues are made. After dispose, get throws DisposedException and all cached queues
 * are disposed.
 */
package com.dorsavia.event;

import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.DisposedException;
import com.dorsavia.util.appctx.AppContext;

import java.util.HashMap;

public class SharedQueues implements Disposeable {
    protected final AppContext ctx;
    protected final boolean lowLatency;
    private boolean disposed;

    protected HashMap<String, IEventQueue> cache = new HashMap<>(32);
    /**
     * Applied only when a queue is built; the cache key stays the unprefixed name.
     */
    private String prefix = "";

    public SharedQueues(AppContext ctx, boolean lowLatency) {
        this.ctx = ctx;
        this.lowLatency = lowLatency;
    }

    /**
     * Creation happens under the lock, so concurrent callers with the same name get one shared
     * queue.
     */
    public synchronized IEventQueue get(String name) {
        if (disposed) {
            throw new DisposedException("Disposed");
        }
        IEventQueue queue = cache.get(name);
        if (queue == null) {
            queue = createQueue(name);
            cache.put(name, queue);
        }
        return queue;
    }

    protected IEventQueue createQueue(String name) {
        return createQueueBuilder(name).get();
    }

    protected EventQueueBuilder createQueueBuilder(String queueName) {
        return new EventQueueBuilder()
                .name(prefix + queueName)
                .context(ctx)
                .lowLatency(lowLatency);
    }

    public SharedQueues setPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public void sync() {
        // Iterates a snapshot without holding the lock; queues already disposed are skipped.
        for (IEventQueue queue : getQueues()) {
            if (!queue.isDisposed())
                queue.sync();
        }
    }

    public synchronized IEventQueue[] getQueues() {
        return cache.values().toArray(new IEventQueue[cache.size()]);
    }

    @Override
    public void dispose() throws Exception {
        // The flag is set under the lock so that no get() can add a queue once it is set; disposal
        // then runs on the snapshot outside the lock.
        synchronized (this) {
            disposed = true;
        }
        Dispose.dispose(getQueues());
    }
}
