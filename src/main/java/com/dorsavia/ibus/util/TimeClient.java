/*
 * Estimates the clock offset to a TimeServer over the bus in two request rounds. An empty request
 * returns the server's wall-clock millis at byte offset 8, which gives a rough offset and its
 * round-trip lag. A second request sends the local time as predicted on the server's clock, and
 * the server answers how far off that prediction was. main repeats this estimate many times and
 * prints each result.
 */
package com.dorsavia.ibus.util;

import com.dorsavia.ibus.DataHandler;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.IBusFactory;
import com.dorsavia.ibus.RemoteException;
import com.dorsavia.io.BAIO;
import com.dorsavia.net.ConnectionException;
import com.dorsavia.util.Empty;
import com.dorsavia.util.appctx.DefaultAppContext;
import com.dorsavia.util.request.RequestTimeoutException;

import java.io.IOException;

/**
 * Prints the estimated clock offset with a {@link TimeServer}.
 */
public class TimeClient extends DataHandler
   {
   //----------------------------------
   // Buffer
   //----------------------------------

   /** Bus id of the TimeServer: after the server's own rpcInfo (1) and dummy or proxy agent (2) clients. */
   private static final int SERVER_ID = 3;

   /** Internal buffer */
   private final byte[] buf = new byte[8];

   /** Bus client. */
   private final IBusClient clt;

   //----------------------------------
   // Constructor
   //----------------------------------

   /**
    * Constructor.
    *
    */
   public TimeClient(IBusClient clt) throws ConnectionException
      {
      clt.connect();
      this.clt = clt;
      }

   //----------------------------------
   // Private Methods
   //----------------------------------
   
   private long grossEstimate() throws RequestTimeoutException, InterruptedException, RemoteException, IOException
      {
      long t0 = System.currentTimeMillis();
      byte[] resp = clt.sendRequest(SERVER_ID,Empty.BYTE_ARRAY);
      // The server answers an empty request with nanoTime at offset 0 and wall-clock millis at
      // offset 8. Only the millis are used here.
      long server_t0 = BAIO.readLong(resp,8);
      long lag = System.currentTimeMillis()-t0;
      // Example: a local t0 of 1000 and a server time of 1250 give an estimate of 250, uncertain
      // by the lag just measured.
      long estimate = server_t0-t0;
      System.out.println("1st estimate = "+estimate+" +/- "+lag+"ms");
      
      long expect = System.currentTimeMillis() + estimate;
      BAIO.writeLong(expect,buf,0);
      // The server replies with its current time minus this expected value, so a positive
      // correction means the first estimate was too small.
      long correction = BAIO.readLong(clt.sendRequest(SERVER_ID,buf),0);
      System.out.println("correction = "+correction);
      return estimate+correction;
      }
   
   public static void main(String[] args) throws Exception
      {
      // args[0] names the server host, and 7171 matches the listen port set in TimeServer.main.
      TimeClient c = new TimeClient(IBusFactory.createClient(new DefaultAppContext(),args[0],7171));
      for (int i=0;i<20000;i++)
         {
         System.out.printf("Time offset: %s\n",c.grossEstimate());
         }
      System.exit(0);
      }
   }
