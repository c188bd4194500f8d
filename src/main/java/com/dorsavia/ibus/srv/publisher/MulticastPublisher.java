/*
 * Acts as a receiver that forwards published messages and raw frames onto a multicast sender. The
 * constructor creates the sender and a congestion controller fed by it, and registers that
 * controller's handlers for the multicast ack and re-request system calls. init must follow: it
 * listens for client connections, optionally starts a Nagle thread and schedules a periodic stats
 * log. Login data gives multicast clients the group address, port and tuning values, and a
 * disconnect removes the client from congestion control. dispose stops the Nagle thread, closes
 * the sender and cancels the stats task.
 */
package com.dorsavia.ibus.srv.publisher;

import com.dorsavia.ibus.SrvPI;
import com.dorsavia.ibus.methods.ReceiveMethods;
import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.proto.LoginData;
import com.dorsavia.ibus.srv.ClientConnectionListener;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.NagleThread;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.ibus.srv.SysReq;
import com.dorsavia.ibus.srv.sysreq.MulticastRequests;
import com.dorsavia.ibus.srv.tcp.BusControlSrv;
import com.dorsavia.ibus.udp.MulticastSender;
import com.dorsavia.ibus.udp.PacketSender;
import com.dorsavia.ibus.udp.control.UDPClient;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.ll.Task;

import java.io.IOException;
import java.util.Map;

/**
 * Sends out messages through multicast.
 * Use with {@link DefaultPublisherFactory} to make a publisher usable
 * from multiple publishers simultaneously.
 */
public class MulticastPublisher implements ClientConnectionListener, ReceiveMethods {

  private final static Log log = Logging.get(MulticastPublisher.class);

  private final PacketSender udp;
  private final BusControlSrv controller;
  private NagleThread nagleThread;
  private final boolean nagleUDPEnabled;
  private final Server server;
  private Task statsTask;

  public MulticastPublisher(Server server) throws IOException {
    this.server = server;
    udp = new MulticastSender(server);
    nagleUDPEnabled = SrvPI.MULTICAST_NAGLE_ENABLED.getBoolean(server);
    controller = new BusControlSrv(this.udp);
    udp.setCongestionHandler(controller);

    final MulticastRequests requests = new MulticastRequests(controller);

    // Declare system request callback
    server.addSysCall(SysReq.MULTICAST_ACK, requests);
    server.addSysCall(SysReq.MULTICAST_REREQUEST, requests);
  }

  /**
   * The stats task is created only here, and dispose cancels it.
   */
  public void init() throws Exception {
    server.addClientConnectionListener(this);

    if (nagleUDPEnabled) {
      nagleThread = new NagleThread(udp, server.getProperties());
    }

    statsTask = server.getTimer().schedulePeriodic(new Runnable() {
      @Override
      public void run() {
        log.info(((MulticastSender)udp).getStats());
      }
    }, 10000L);
  }

  public void addLoginData(ClientSession client,Map<String,Object> map) {
    // Only clients that are not unicast and are UDPClient instances receive multicast parameters.
    if( !client.isUnicast() && (client instanceof UDPClient) ) {
      // Tell the client the multicast address
      map.put(LoginData.MULTICAST_ADDR, udp.getAddress().getHostAddress());

      // Also tell the client about the parameters of multicast
      map.put(LoginData.MULTICAST_PORT, udp.getPort());
      map.put(LoginData.MULTICAST_PACKET_SIZE, udp.getPacketSize());
      map.put(LoginData.MULTICAST_ACK_RATE, SrvPI.MULTICAST_ACK_RATE.getInt(server));
      map.put(LoginData.MULTICAST_HEARTBEAT, SrvPI.MULTICAST_HEARTBEAT.getDuration(server));
      map.put("multicast.maxPending", udp.getMaximumPackets());
      map.put("multicast.headerSize", 4);

      // Add the client to the self-congestion control algorithm
      synchronized (udp) {
        controller.addClient((UDPClient) client);
        map.put("multicast.nextSeqNum", udp.getSeqNum() + 1);
      }
    }
  }

  public void publish( int origin, int destination, byte[] buf, int off, int len, boolean flush )
  {
    // When Nagle is enabled, flush requests are dropped and flushing is left to the Nagle thread,
    // which was given this sender.
    udp.publish( origin, destination, buf, off, len, flush && !nagleUDPEnabled );
  }
  
  public void publishFrame( byte[] frame, int off, int len, boolean flush ) 
  {
    udp.write( frame, off, len );
    if( flush && !nagleUDPEnabled )
      udp.flush();
  }

  @Override
  public void receiveFrame(byte[] frame, int off, int len, boolean flush, boolean isCopy) throws Exception {
    udp.write(frame,off,len);
    if( flush && !nagleUDPEnabled) udp.flush();
  }

  @Override
  public void recv( byte[] header, byte[] buf, int off, int len, boolean flush ) throws IOException
  {
    // Origin and destination are read from the header at offset 4, and the payload goes out as a
    // multicast publication.
    udp.publish( Header.getOrigin( header, 4 ), Header.getDestination( header, 4 ), buf, off, len, flush && !nagleUDPEnabled );
  }

  @Override
  public void clientConnected(ClientSession client) throws Exception {

  }

  @Override
  public void clientDisconnected(ClientSession client) throws Exception {
    if(client instanceof UDPClient) {
      controller.removeClient((UDPClient)client);
    }
  }

  public void flush() throws IOException {
    udp.flush();
  }

  public void dispose(){
    if (nagleThread != null) {
      nagleThread.cancel();
    }
    udp.close();
    statsTask.cancel();
  }

}
