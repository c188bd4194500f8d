/*
 * Base for buffers whose consumer runs on an Executor: notifyConsumer submits the buffer itself as
 * a Runnable, and the notified counter keeps it from being submitted again until a subclass run
 * brings it back to 0. Producer limits such as lag, minimum room, maximum size and eager size are
 * plain fields that subclasses read. closed is volatile so that a producer waiting on this monitor
 * sees it. waitForDispatch and consumerLock let a caller sleep until a subclass run signals that
 * dispatching has finished.
 */
package com.dorsavia.netutils.ioread;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.AbstractLagDetector;
import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.ThreadUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractAsyncBuffer  extends AbstractBuffer0 implements AsyncDataBuffer, Runnable {
    interface PI {
        PropertyInfo DUMP_TIMEOUT = PropertyInfo.PIB.duration("asyncBuffer.dumpStackTimeout").def("300");
    }

    private static final Log log = Logging.get(AbstractAsyncBuffer.class);

    protected final Executor queue;
    protected final AtomicInteger notified = new AtomicInteger();
    protected long bytesTransferred;
    protected final long dumpStackTimeout = PI.DUMP_TIMEOUT.getDuration();
    /**
     * Polling period for waiting producers and waitForDispatch: a fifth of the stack-dump timeout
     * plus one, so it is never zero for a non-negative timeout; a timeout of 300 gives 61.
     */
    protected final long waitConsumerTimeout = dumpStackTimeout / 5 + 1;
    protected long maxLag;
    protected volatile boolean closed;
    protected int maxReadBuf = 8192;
    protected final int capacity;
    protected int maxBufferSize;
    protected int minAvailableSize = 1;
    protected String name;
    protected final Object consumerLock = new Object();
    protected int eagerSize;

    public AbstractAsyncBuffer(int capacity, ReaderListener listener, Executor queue) {
        super(listener);
        this.capacity = capacity;
        this.queue = queue;
    }

    /**
     * Returns the smallest power of two not below val by counting upward until exactly one bit is
     * set: 100 gives 128, 64 stays 64, and 0 or any negative value climbs to 1.
     */
    public static int closestPowerOf2(int val) {
        //TODO: improve!
        while (Integer.bitCount(val) != 1)
            val++;
        return val;
    }


    public void notifyConsumer() {
        // Only the caller that raises the counter from 0 to 1 submits this buffer; later calls
        // only increment it, and a subclass run can compare the counter to detect them.
        if (notified.incrementAndGet() == 1) {
            queue.execute(this);
        }
    }

    protected abstract boolean dispatch();


      /**
       * Logs the stack of each thread that ThreadUtils reports for the executor, but skips threads
       * whose top frame is park because they are idle; a thread with an empty stack trace hits the
       * caught exception and is dumped anyway.
       */
      public static void logConsumerStack(long t0, Executor queue, Log log) {
          Thread[] threads;
          for (Thread t : threads = ThreadUtils.getThreads(queue)) {
              StringBuilder s;
              try {
                  StackTraceElement se = t.getStackTrace()[0];
                  if (se.getMethodName().equals("park")) {
                      //Sleeping thread, not interesting --  waiting for work...
                      if (log.isDebugEnabled()) {
                          log.debug("Thread %s seems to be idle: not dumping stack", t.getName());
                      }
                      continue;
                  }
              } catch (ArrayIndexOutOfBoundsException e) {
              }
              s = new StringBuilder();
              AbstractLagDetector.logStacks(s, t, false);
              log.warn("Dumping stack of %s: %s", t.getName(), s);
          }

      }

    public boolean isClosed() {
        return closed;
    }

    public int getCapacity() {
        return capacity;
    }

    public long getBytesReceived() {
        return bytesTransferred;
    }

    public void setMaxReadBuf(int maxReadBuf) {
        this.maxReadBuf = maxReadBuf;
    }


    protected void waitForDispatch() {
        synchronized (consumerLock) {
            try {
                consumerLock.wait(waitConsumerTimeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void setMaxBufferSize(int maxSize) {
        this.maxBufferSize = maxSize;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setMaxLag(long millis) {
        this.maxLag = millis;
    }

    public void setMinAvailableSize(int minAvailableSize) {
        if (minAvailableSize < 1)
            minAvailableSize = 1;
        this.minAvailableSize = minAvailableSize;
    }

    public Executor getQueue() {
        return queue;
    }

    public void close() {
        if (closed)
            return;
        if (log.isDebugEnabled()) {
            log.debug("Last notification!");
        }
        // The last notification is sent before closed is set; the notifyAll on this wakes
        // producers blocked in a timed wait on this monitor so they can see the flag.
        notifyConsumer();
        closed = true;
        synchronized (this) {
            notifyAll();
        }
    }

    public void setEagerSize(int eagerSize) {
        this.eagerSize = eagerSize;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "@" + System.identityHashCode(this) + "]";
    }
}
