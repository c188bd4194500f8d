package com.dorsavia.ibus.util;

import com.dorsavia.ibus.DataListener;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

/**
 * Default request handler.
 * Subscribe a single service name.
 */
public abstract class DefaultRequestHandler implements DataListener
   {
   //-----------------------------
   // Private Members
   //-----------------------------

   /** Logger */
   private static final Log log = Logging.get(DefaultRequestHandler.class);

   /** Assigned bus client */
   protected final IBusClient bus;

   //-----------------------------
   // Constructor
   //-----------------------------

   /**
   * Constructor.
   * @param bus     bus client to be used (always bound to the same serviceName)
   */
   public DefaultRequestHandler(IBusClient bus)
      {
      this.bus = bus;
      }

   //-----------------------------
   // DataListener Methods
   //-----------------------------

   @Override
   public void onPublish(int topic, byte[] data, int off, int len, boolean isCopy) throws Exception
      {
      // This handler expects only requests; publishes are logged and dropped.
      log.warn("onPublish() called in request handler "+this);
      }

   @Override
   public void onData(int peerId, byte[] data, int off, int len, boolean isCopy) throws Exception
      {
      // Direct data is logged and dropped as well.
      log.warn("onData() called in request handler "+this);
      }

   /**
    * Handler a service request locally.
    * However reply should be done asynchronously.
    */
   @Override
   public void onRequest(final int reqId, final int peerId, byte[] data, int off, int len, boolean isCopy) throws Exception
      {
      try
         {
         // Any Throwable from handle, Errors included, is passed to bus.replyThrowable for this
         // reqId and peerId instead of propagating.
         handle(reqId,peerId,data,off,len,isCopy);
         }
      catch (Throwable t)
         {
         bus.replyThrowable(reqId,peerId,t);
         }
      }

   //-----------------------------
   // Abstract Methods
   //-----------------------------

   /**
    * Handle the request.
    * replies MUST be asynchronous, so redefine reqId when you see this.
    *
    * @param reqId       Request id
    * @param peerId      Request peer id.
    * @param data        Raw data
    * @param off         Data offset
    * @param len         Data length
    * @param isCopy      True if the data array was copied on client side.
    * @throws Exception  If that failed.
    */
   protected abstract void handle(int reqId, int peerId, byte[] data, int off, int len, boolean isCopy) throws Exception;
   }
