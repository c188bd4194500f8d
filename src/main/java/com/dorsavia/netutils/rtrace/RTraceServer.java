package com.dorsavia.netutils.rtrace;

import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.HasProperties;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Latency trace service for measuring latency in a process chain through UDP
 * <p/>
 * Create a chain by specifying (in the properties)
 * the chainId (same in all), the processId (different in all) and the position of the node in the chain (0..n). Timers and packets are inserted at each step by specifying
 * the event identifier (e.g. some number that identifies the piece of data).
 * <p/>
 * This server keeps track of down-chain latency and allows to use a registered listener to perform custom actions.
 */
public class RTraceServer implements ServerDPI, Runnable, HasProperties, Disposeable {

  private static final Log log = Logging.get(RTraceServer.class);

  private final Properties info;
  private final DatagramSocket socket;
  private final Map<String, ChainInfo> maps = new HashMap<>();
  private final Thread thread;

  private volatile boolean running = true;

  private RTraceListener listener;

  public RTraceServer(Properties info) throws SocketException {
    this.info = info;
    this.socket = new DatagramSocket(PORT.getInt(info));
    this.thread = new Thread(this, "RTraceServer");
    this.thread.start();
  }

  @Override
  public void run() {
    byte[] buf = new byte[1500];
    DatagramPacket p = new DatagramPacket(buf, buf.length);
    while(running) {
      try {
        socket.receive(p);
      } catch(Throwable t) {
        if(running) {
          log.error(t, t);
        }
        running = false;
        continue;
      }
      try {
        dispatch(buf);
      } catch(Throwable t) {
        log.error("Error while dispatching packet: "+t, t);
      }
    }
  }

  private void dispatch(byte[] buf) {
    int[] pos = {0};
    int headerLength = BAIO.readShort(buf, pos);
    String chainId = BAIO.readWord(buf, pos);
    String processId = BAIO.readWord(buf, pos);
    int rank = BAIO.read8(buf, pos);
    boolean isLast = BAIO.readBoolean(buf, pos);

    pos[0] = headerLength;

    int eventId = BAIO.readInt(buf, pos);
    long time = BAIO.readLong(buf, pos);

    EventInfo e;
    synchronized(maps) {
      e = getEvent(eventId, chainId, true);
      e.update(processId, rank, isLast, time, System.currentTimeMillis(), System.nanoTime());
    }
    if(isLast && listener != null) {
      listener.onEventInfo(e);
    }
  }

  private EventInfo getEvent(int eventId, String chainId, boolean create) {
    ChainInfo map = maps.get(chainId);
    if(map == null) {
      if(create) {
        log.info("Creating new process chain: "+chainId);
        maps.put(chainId, map = new ChainInfo(chainId));
      } else {
        return null;
      }
    }
    return map.get(eventId, create);
  }

  public long getLastComputedLatencyNanos(String chainId) {
    synchronized(maps) {
      ChainInfo map = maps.get(chainId);
      if(map == null) {
        return -1;
      }
      return map.getLastNanos();
    }
  }

  @Override
  public void dispose() {
    running = false;
    Close.close(socket);
    try {
      thread.join(1000);
    } catch(InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public void setListener(RTraceListener listener) {
    this.listener = listener;
  }

  @Override
  public Properties getProperties() {
    return info;
  }

  /**
   * Example, creating an RTraceServer that sends each computed latencyNanos to stdout.
   */
  public static void main(String[] args) throws Exception {
    RTraceServer srv = new RTraceServer(System.getProperties());
    srv.setListener(new RTraceListener() {
      @Override
      public void onEventInfo(EventInfo info) {
        System.out.println(info.getLatencyNanos());
      }
    });
  }

}
