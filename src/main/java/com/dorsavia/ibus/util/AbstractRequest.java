package com.dorsavia.ibus.util;

import com.dorsavia.TimeoutException;
import com.dorsavia.ibus.RemoteException;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.TimeUtils;

/**
 * Base class for requests.
 * It's a {@link java.util.concurrent.Future} where the result
 * is returned by separate means.
 */
public class AbstractRequest
   {
   //-------------------------
   // Internal Members
   //-------------------------

   /** Logger */
   private static final Log log = Logging.get(AbstractRequest.class);

   /** Task done */
   private boolean done;

   /** Got interrupted */
   private boolean interrupted;

   /** Task succeeded */
   private boolean success;

   /** Request timestamp */
   private long timestamp;

   /** Error if any */
   protected Exception error;

   /** Timeout task. */
   private Task task;

   /** Check timeout task. */
   private final Runnable checkTimeout = new Runnable()
      {
      @Override
      public void run() {checkTimeout();}
      @Override
      public String toString() {return "checkTimeout-"+AbstractRequest.this;}
      };

   /** Request timeout */
   private long timeout;

   //-------------------------
   // Public Methods
   //-------------------------

   /**
    * Wait for the request to end until specified timeout.
    * @param timeout       Request timeout.
    */
   public void await(final long timeout) throws InterruptedException, TimeoutException
      {
      if (log.isDebugEnabled()) log.debug("Awaiting request "+this);

      // The first await starts the clock unless updateTimestamp already set it; later calls keep
      // it.
      if (timestamp==0) timestamp = System.currentTimeMillis();
      while (true)
         {
         synchronized(this)
            {
            // Waits at most until timestamp+timeout. success, fail and interrupt wake it through
            // notifyAll.
            if (!done) TimeUtils.waitUntil(this,timestamp+timeout);
            }
         // Checks run in this order: success, stored error, interrupt, elapsed time. Interrupted
         // and remote errors keep their type; any other error is wrapped as a runtime exception.
         if (success) return; // done!
         if (error instanceof InterruptedException) throw (InterruptedException) error;
         if (error instanceof RemoteException) throw (RemoteException) error;
         if (error!=null) throw ExceptionUtils.asRuntime(error);
         if (interrupted) throw new InterruptedException();
         // Measured from timestamp, which updateTimestamp can push forward.
         if (System.currentTimeMillis()-timestamp>=timeout) throw new TimeoutException("Request timeout ("+timeout+"ms)");
         // If task not done, continue to wait.
         if (done) return;
         }
      }

   /**
    * Called to update the timestamp if there is a timer.
    */
   protected synchronized void updateTimestamp()
      {
      // Only acts once a timeout is armed; otherwise await sets the timestamp.
      if (timeout > 0) timestamp = System.currentTimeMillis();
      }

   /**
    * Called for sub-classes to notify success.
    */
   protected synchronized void success()
      {
      if (log.isDebugEnabled()) log.debug("Request successful: "+this);
      // Setting success makes await return before it looks at error.
      done = true;
      success = true;
      notifyAll();
      }

   /**
    * Called for sub-classes to notify failure.
    * @param error     Error thrown.
    */
   public synchronized void fail(Exception error)
      {
      if (log.isDebugEnabled()) log.debug("Request failed with error " + error + " : " + this, error);
      // error is set without success, so await throws it.
      done = true;
      this.error = error;
      notifyAll();
      }

   /**
    * @return  Error thrown by this request, if any.
    */
   public synchronized Exception getError()
      {
      return this.error;
      }

   /**
    * Interrupt this request.
    * This is called only when request is externally cancelled.
    */
   public synchronized void interrupt()
      {
      // Has no effect once the request is done. onInterrupt runs while this object's lock is held.
      if (!done)
         {
         if (log.isDebugEnabled()) log.debug("Interrupting request "+this);
         done = true;
         this.interrupted = true;
         notifyAll();
         onInterrupt();
         }
      }

   /** @see #armTimer(long, com.dorsavia.timer.ll.LLTimer) */
   @Deprecated
   public synchronized void armTimer(long timeout)
      {
      armTimer(timeout,TimerUtil.getStaticTimer());
      }

   /**
    * Starts a timer on the request timeout with specified timer.
    * @param timeout    Request timeout.
    * @param timer      Timer to use.
    */
   public synchronized void armTimer(long timeout, LLTimer timer)
      {
      if (log.isDebugEnabled()) log.debug("armTimer() "+this);
      this.timeout = timeout;
      // Rearming cancels the previous task so only one check is pending.
      if (task!=null) task.cancel();
      task = timer.scheduleIn(checkTimeout,timeout);
      }

   /**
    * Stops the timer on this request.
    */
   public synchronized void stopTimer()
      {
      if (task!=null)
         {
         task.cancel();
         task = null;
         }
      }

   /**
    * Check the timeout is elapsed.
    */
   protected void checkTimeout()
      {
      if (log.isDebugEnabled()) log.debug("Check timeout "+this);
      // Relies on a timestamp set by await or updateTimestamp. While timestamp is still 0, elapsed
      // equals the current time in ms.
      long elapsed = System.currentTimeMillis() - timestamp;
      if (elapsed > timeout)
         {
         if (!done)
            {
            // fail wakes awaiting threads with a TimeoutException before the onTimeout hook runs.
            this.fail(new TimeoutException());
            onTimeout();
            }
         }
      else
         {
         // Check again once the remaining time is over, keeping the request timeout.
         synchronized (this)
            {
            if (task!=null) task.cancel();
            // Reschedules on the static timer even if armTimer used another timer. Example:
            // timeout 5000 and elapsed 3000 give the next check in 2000 ms.
            task = TimerUtil.getStaticTimer().scheduleIn(checkTimeout,timeout-elapsed);
            }
         }
      }

   //-------------------------
   // Protected Methods
   //-------------------------

   /** Called on timeout */
   protected void onTimeout()
      {
      log.warn("Request timeout: "+this);
      }

   protected void onInterrupt()
      {
      log.warn("Request interrupted: "+this);
      }
   }
