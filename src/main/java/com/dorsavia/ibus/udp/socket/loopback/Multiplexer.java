package com.dorsavia.ibus.udp.socket.loopback;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Underlying multiplexer for an UDP channel, used in loopback mode.
 * @see {@link LoopBackSocket}
 */
public class Multiplexer
   {
   //------------------------------------
   // Private Members
   //------------------------------------

   /** Class Logger */
   private static final Log log = Logging.get(Multiplexer.class);

   /** Local socket, opened on this machine. */
   private final DatagramSocket sock;

   /** Pocket buffer */
   private final DatagramPacket packet = new DatagramPacket(new byte[1500],1500);

   /** Pocket buffer */
   private final DatagramPacket cache = new DatagramPacket(new byte[1500],1500);

   /** #received packets */
   private int count;

   /** Lock switch */
   private final Object LOCK = new Object();

   /** Reading state */
   private boolean reading;

   /** Client set */
   private final HashSet<LoopBackSocket> clients = new HashSet<>();

   /** Socket channel key. */
   private final String key;

   //------------------------------------
   // Constructor
   //------------------------------------

   /**
    * Constructor.
    * @see {link #getMultiplexer(int, InetAddress)}
    * @param port    Socket port.
    * @param addr    Multicast address.
    */
   public Multiplexer(int port, InetAddress addr) throws SocketException
      {
      // Binds with addr as the local address; no group is joined here.
      sock = new DatagramSocket(port,addr);
      // Asks for about 2 MB of kernel receive buffer; the OS may grant less.
      sock.setReceiveBufferSize(2000000);
      this.key = toKey(port,addr);
      }

   //------------------------------------
   // Public Methods
   //------------------------------------

   /**
    * Receive a new packet.
    *
    * @param lastCount   Packet count when last receiving.
    * @param packet      Datagram packet to copy content into.
    * @return            New packet count.
    */
   public int receive(int lastCount, DatagramPacket packet) throws IOException
      {
      // Only one caller reads the socket at a time; the others either copy the cached packet or
      // wait for the reader. count goes up by one for each packet read.
      synchronized (LOCK)
         {
         // A client can never be ahead of the shared count.
         if (lastCount > count) throw new IllegalArgumentException("Invalid packet count");

         // Copy last received packet
         if (lastCount<count)
            {
            // The caller missed one or more packets and gets only the latest cached one; older
            // packets are skipped.
            this.copyInto(cache,packet);
            return count;
            }

         // Wait for next packet.
         if (reading)
            {
            try
               {
               log.debug("Waiting for packet %d",count+1);
               // Waits until a new packet arrives or the reader gives up; in the latter case this
               // caller reads the socket itself. An interrupt ends the wait with an exception.
               while (reading && count==lastCount) LOCK.wait();
               }
            catch (InterruptedException e)
               {
               Thread.currentThread().interrupt();
               throw new InterruptedIOException("Interrupted while waiting for packet");
               }
            log.debug("Done waiting (count=%d).",count);
            if (count>lastCount)
               {
               this.copyInto(cache,packet);
               return count;
               }
            }

         // Read from socket
         log.debug("Reading from socket");
         // Set before the lock is released, so later callers wait instead of reading the socket
         // too.
         reading = true;
         }
         
         // Read next packet.
         try
            {
            sock.receive(this.packet);
            }
         catch (IOException | RuntimeException e)
            {
            synchronized (LOCK)
               {
               reading = false;
               LOCK.notifyAll();
               }
            throw e;
            }
         
         // Notify
         synchronized (LOCK)
            {
            reading = false;
            log.debug("Received a packet.");
            // this.packet is reused for every read; cache keeps the last packet for callers that
            // arrive late.
            this.copyInto(this.packet,cache);
            this.copyInto(cache,packet);
            count++;
            // Wakes all waiting callers for this packet.
            LOCK.notifyAll();
            return count;
            }
      }

   /**
    * @param from    Copy from
    * @param to      Copy into
    */
   private void copyInto(DatagramPacket from, DatagramPacket to)
      {
      // Precondition: the array of to holds at least from.getLength() bytes from index 0. Packet
      // offsets are not used.
      System.arraycopy(from.getData(),0,to.getData(),0,from.getLength());
      to.setLength(from.getLength());
      }

   //------------------------------------
   // Static Public Methods
   //------------------------------------

   /** Socket map. */
   private static final HashMap<String,Multiplexer> MAP = new HashMap<>();

   /** @return Static {@link Multiplexer} instance  for that channel. */
   static synchronized Multiplexer getMultiplexer(int port, InetAddress multicastAddr) throws SocketException
      {
      // One multiplexer per port and address string in this process.
      Multiplexer m = MAP.get(toKey(port,multicastAddr));
      if (m==null) MAP.put(toKey(port,multicastAddr),m = new Multiplexer(port,multicastAddr));
      return m;
      }

   //-----------------------------
   // Static Private Methods
   //-----------------------------

   /** @return Key for that channel. */
   private static String toKey(int port, InetAddress multicastAddr)
      {
      return port+":"+multicastAddr;
      }

   //------------------------------------
   // Client Management
   //------------------------------------

   /**
    * Register a client socket on this multiplexer.
    * @param socket     Socket.
    */
   public synchronized void register(LoopBackSocket socket)
      {
      clients.add(socket);
      }

   /**
    * Unregister a client socket. Close the multiplexer if
    * all clients have unregistered.
    * @param socket     Socket.
    */
   public synchronized void unregister(LoopBackSocket socket)
      {
      clients.remove(socket);
      // Close socket if no more listeners.
      if (clients.size()==0)
         {
         if (log.isDebugEnabled()) log.debug("Closing loopback multicast socket "+key);
         synchronized (Multiplexer.class)
            {
            sock.close();
            // Removed from the map so the next getMultiplexer call opens a fresh socket.
            MAP.remove(key);
            }
         }
      }
   }
