package com.dorsavia.ibus.udp.socket.loopback;

import com.dorsavia.ibus.udp.socket.UDPSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Socket that receives a packet only after another
 * socket has received it in the same process.
 * <p>
 * This allows to disable loopback on multicast sockets, which
 * is very useful for bus as you donot want to process your own messages.
 * </p>
 * <p>
 * We handle this by multiplexing individual sockets on top of a unique
 * MulticastSocket.
 * </p>
 */
public class LoopBackSocket implements UDPSocket
   {
   //------------------------------
   // Private Members
   //------------------------------

   private Multiplexer multiplexer;

   /**
    * Shared packet count as of this socket's last receive. It starts at 0 and is handed back to
    * the multiplexer so it can tell whether a newer packet is already cached.
    */
   private int count;

   //------------------------------
   // Constructor
   //------------------------------

   /**
    * Constructor.
    */
   public LoopBackSocket(int port, InetAddress multicastAddr) throws SocketException
      {
      // Sockets with the same port and address share one multiplexer and its single underlying
      // socket. Looked up and joined under the lock that closes it, so it cannot close in between.
      synchronized (Multiplexer.class)
         {
         multiplexer = Multiplexer.getMultiplexer(port,multicastAddr);
         multiplexer.register(this);
         }
      }

   @Override
   public void close()
      {
      // The shared socket closes only when the last registered client unregisters.
      synchronized (Multiplexer.class)
         {
         multiplexer.unregister(this);
         }
      }

   //------------------------------
   // UDPSocket Methods
   //------------------------------

   @Override
   public void receive(DatagramPacket packet) throws IOException
      {
      count = multiplexer.receive(count,packet);
      }
   }
