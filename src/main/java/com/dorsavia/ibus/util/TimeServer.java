/*
 * Answers time requests on the bus according to their length. An empty request gets nanoTime
 * followed by wall-clock millis. An 8-byte request holding an expected time gets the server's
 * current millis minus that value. Any other length throws. main starts a server on port 7171 with
 * a random multicast address and port, and attaches this handler to a local client.
 */
package com.dorsavia.ibus.util;

import com.dorsavia.ibus.DataHandler;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.IBusFactory;
import com.dorsavia.ibus.SrvPI;
import com.dorsavia.ibus.srv.IBusServer;
import com.dorsavia.io.BAIO;
import com.dorsavia.net.SocketUtils;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.util.appctx.DefaultAppContext;

/**
 * Replies to time requests sent by {@link TimeClient}.
 */
public class TimeServer extends DataHandler
   {
   //--------------------------------------------------------
   // Non-Static Public Methods
   //--------------------------------------------------------

   /**
    * Constructor
    *
    * @param clt    client used to acces IBUS
    */
   public TimeServer(IBusClient clt)
      {
      this.clt = clt;
      clt.setListener(this);
      }

   @Override
   public void onRequest(int reqId, int peerId, byte[] data, int offset, int length, boolean isCopy) throws Exception
      {
      // The 10 ms pause comes before either clock is read, so it adds to the lag that a client
      // measures.
      Thread.sleep(10);
      switch (length)
         {
         case 0 :
            BAIO.writeLong(System.nanoTime(),buf,0);
            BAIO.writeLong(System.currentTimeMillis(),buf,8);
            break;
         case 8 :
            long exp = BAIO.readLong(data,offset);
            // Example: an expected value of 5000 while the server clock reads 5040 gives 40.
            long res = System.currentTimeMillis()-exp;
            BAIO.writeLong(res,buf,0);
            break;
         default :
            throw new IllegalStateException("Invalid request");
         }
      clt.reply(reqId,peerId,buf);
      }

   /** Internal buffer */
   private final byte[] buf = new byte[16];

   /** Bus client. */
   private final IBusClient clt;

   public static void main(String[] args) throws Exception
      {
      int multicastPort = SocketUtils.getRandomPort();
      IBusServer srv = IBusFactory.createServer(new DefaultAppContext(), PropertiesUtils.create(
         SrvPI.LISTEN_PORT,7171,
         SrvPI.MULTICAST_ADDRESS,"random",
         SrvPI.MULTICAST_PORT,multicastPort));
      new TimeServer(srv.getLocalClient(true,"TimeServer"));
      }
   }
