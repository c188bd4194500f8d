/*
 * Binds a plain datagram socket to the given port and local address, and exposes its receive and
 * close methods through UDPSocket.
 */
package com.dorsavia.ibus.udp.socket;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * {@link UDPSocket} implementation for unicast IPs.
 */
public class UDPUnicastSocket extends DatagramSocket implements UDPSocket
   {
   /**
    * Constructor
    */
   public UDPUnicastSocket(int port, InetAddress laddr) throws SocketException
      {
      super(port, laddr);
      }
   }
