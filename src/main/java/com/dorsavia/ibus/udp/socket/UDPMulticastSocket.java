/*
 * Opens a multicast socket on the given port and joins the given group address so that it receives
 * that group's datagrams.
 */
package com.dorsavia.ibus.udp.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * {@link UDPSocket} implementation for multicast IPs.
 */
public class UDPMulticastSocket extends MulticastSocket implements UDPSocket
   {
   /**
    * Constructor
    */
   public UDPMulticastSocket(int port, InetAddress laddr) throws IOException
      {
      super(port);
      joinGroup(laddr);
      }
   }
