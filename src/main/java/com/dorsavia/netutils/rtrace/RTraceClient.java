/*
 * Sends one UDP datagram per timestamp to the trace server. The constructor encodes the header
 * (chain id, process id, rank, isLast) once, preceded by its own length as a short. Each
 * sendTimestamp then overwrites the bytes after the header with the event id and the current
 * wall-clock millis and sends the same packet again.
 */
package com.dorsavia.netutils.rtrace;

import com.dorsavia.io.BAIO;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Properties;

public class RTraceClient implements ClientDPI {

  private static final int MAX_PACKET_LENGTH = 1500;

  private final Properties info;
  private final DatagramPacket dgram;
  private final int offset;
  private final byte[] buffer;
  private final DatagramSocket socket;

  public RTraceClient(Properties info) throws UnknownHostException, SocketException {
    this.info = info;
    this.dgram = preparePacket();
    this.buffer = dgram.getData();
    this.offset = dgram.getLength();
    this.socket = new DatagramSocket();
  }

  private DatagramPacket preparePacket() throws UnknownHostException {
    byte[] buf = new byte[MAX_PACKET_LENGTH];
    // The first two bytes are left for the header length written below; the server jumps to that
    // offset to read the event fields.
    int pos = 2;
    pos += BAIO.writeWord(CHAIN_ID.getString(info), buf, pos);
    pos += BAIO.writeWord(PROCESS_ID.getString(info), buf, pos);
    pos += BAIO.write8(RANK_IN_CHAIN.getInt(info), buf, pos);
    pos += BAIO.writeBoolean(IS_LAST_IN_CHAIN.getBoolean(info), buf, pos);
    BAIO.writeShort(pos, buf, 0);
    DatagramPacket p = new DatagramPacket(buf, buf.length, InetAddress.getByName(HOST.getString(info)), PORT.getInt(info));
    p.setLength(pos);
    return p;
  }

  public void sendTimestamp(int eventId) throws IOException {
    // Every call starts right after the header and reuses the same buffer and packet, so the
    // previous event's bytes are overwritten.
    int pos = offset;
    pos += BAIO.writeInt(eventId, buffer, pos);
    pos += BAIO.writeLong(System.currentTimeMillis(), buffer, pos);
    dgram.setLength(pos);
    socket.send(dgram);
  }

  public void close() {
    socket.close();
  }

}
