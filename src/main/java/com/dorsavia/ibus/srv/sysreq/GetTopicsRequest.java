/*
 * Resolves a batch of topic names to server topic IDs and replies with one 4-byte ID per name, in
 * request order.
 */
package com.dorsavia.ibus.srv.sysreq;

import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.ibus.srv.SysHandler;
import com.dorsavia.ibus.util.Buffer;
import com.dorsavia.io.BAIO;

public final class GetTopicsRequest implements SysHandler  {
  
  private final Server srv;
  
  
  public GetTopicsRequest(Server server) {
    srv = server;
  }


  @Override
  public void handle(int rqid, ClientSession clt, byte[] req, int off, int ln) throws Exception {
    // rd is a one-element read cursor shared by the BAIO reads, starting just past the leading
    // byte; the count is bounded by the bytes left after it.
    final int[] rd = new int[]{off + 1};
    final int count = BAIO.readInt(req, rd);
    if (count < 0 || count > off + ln - rd[0]) {
      throw new IllegalArgumentException("Invalid topic count: " + count);
    }
    
    byte[] rep = Buffer.BUFFER.get();
    // Each ID takes 4 bytes, so 3 names need a 12-byte reply; the shared buffer is replaced only
    // when it is shorter than that.
    if(rep.length < count * 4) { //worst case size
      rep = new byte[count * 4]; 
    }
    
    int wr = 0;
    for(int i = 0; i < count; i++) {
      final String top = BAIO.readString(req, rd);
      wr += BAIO.writeInt(srv.getTopicId(top), rep, wr);
    }
    
    clt.recv(Header.reply(rqid, 0, clt.getId(), false), rep, 0, wr, true);
  }

}
