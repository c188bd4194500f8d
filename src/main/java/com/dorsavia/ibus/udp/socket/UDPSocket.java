package com.dorsavia.ibus.udp.socket;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * {@link java.net.DatagramSocket} variation for simplicity.
 */
public interface UDPSocket
   {
   /**
    * @see {@link DatagramSocket#receive(DatagramPacket)}
    */
   void receive(DatagramPacket udp) throws IOException;

   /**
    * @see {@link DatagramSocket#close()}
    */
   void close();
   }
