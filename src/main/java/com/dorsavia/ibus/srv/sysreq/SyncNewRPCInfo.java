/*
 * Merges RPC interface descriptions sent by the client into the server's RPC info cache, then
 * replies with the cache's serialized state.
 */
package com.dorsavia.ibus.srv.sysreq;

import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.rpcv2.RPCInfo;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.ibus.srv.SysHandler;
import com.dorsavia.ixs.parse.IXS;
import com.dorsavia.ixs.parse.builders.ObjectListBuilder;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.ArrayList;
import java.util.List;

public class SyncNewRPCInfo implements SysHandler {


  private static final Log log = Logging.get(SyncNewRPCInfo.class);
  
  private final Server srv; 
  private final RPCInfo.RpcInfoBuilder builder;
  
  
  public SyncNewRPCInfo(Server srv) {
    this.srv = srv;
    // The builder uses the server's serializers and is reused by every request this handler
    // receives.
    builder = new RPCInfo.RpcInfoBuilder(srv.serializers);
  }

  @Override
  public void handle(int req, ClientSession clt, byte[] buf, int off, int len) throws Exception {
    if (log.isDebugEnabled()) {
      log.debug("Received new RPC info: " + new String(buf, off + 1, len - 1));
    }

    // The payload after the leading byte is parsed as a list of objects under the element name
    // interface, each one built by builder.
    final List<RPCInfo<?>> list = IXS.parse(buf, off + 1, len - 1, new ObjectListBuilder<RPCInfo<?>>("interface", builder));
    final List<RPCInfo<?>> updated = new ArrayList<RPCInfo<?>>();
    
    for (final RPCInfo<?> info : list) {
      final RPCInfo<?> up = srv.getRPCInfoCache().merge(info, false);
      if (up != null) {
        updated.add(up);
      }
    }

    // The reply is built after the loop, so it includes every merge from this request; it is the
    // cache's toBytes(false) output, not only the entries in updated.
    final byte[] rep = srv.getRPCInfoCache().toBytes(false);
    clt.recv(Header.reply(req, 0, clt.getId(), false), rep, 0, rep.length, true);
  }

}
