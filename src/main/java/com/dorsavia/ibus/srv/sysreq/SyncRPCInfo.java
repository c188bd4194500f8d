/*
 * Synchronizes RPC info with a client: any interface descriptions in the payload are merged into
 * the server cache, and the cache's serialized state is then sent back.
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

import java.util.List;

public class SyncRPCInfo implements SysHandler {

  private static final Log log = Logging.get(SyncRPCInfo.class);

  private final Server srv;
  private final RPCInfo.RpcInfoBuilder builder;


  public SyncRPCInfo(Server srv) {
    this.srv = srv;
    this.builder = new RPCInfo.RpcInfoBuilder(srv.serializers);
  }


  @Override
  public void handle(int req, ClientSession clt, byte[] buf, int off, int len) throws Exception {
    if (log.isDebugEnabled()) {
      // The payload is decoded into a String only when debug is enabled, so no copy is made
      // otherwise.
      log.debug("Received from %s: [%s]", clt, new String(buf, off + 1, len - 1));
    }
    
    // merge incoming data
    if(len>1) { 
      // A len of 1 means nothing follows the leading byte, so merging is skipped and the client
      // just receives the current cache.
      final List<RPCInfo<?>> list = IXS.parse(buf, off + 1, len - 1, new ObjectListBuilder<RPCInfo<?>>("interface", builder));
      for (final RPCInfo<?> info : list) {
        srv.getRPCInfoCache().merge(info, false);
      }
    }
      
    // reply local data
    final byte[] rep = srv.getRPCInfoCache().toBytes(false);

    if (log.isDebugEnabled()) {
      log.debug("Replying with [%s]", new String(rep));
    }

    clt.recv(Header.reply(req, 0, clt.getId(), false), rep, 0, rep.length, true);
  }


}
