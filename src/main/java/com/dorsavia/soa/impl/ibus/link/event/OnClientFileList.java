/*
 * Answers a client file list request with the names of today's files in the run dir, obtained from
 * the link's remote control manager and returned as a JSON array string.
 */
package com.dorsavia.soa.impl.ibus.link.event;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.impl.ibus.link.IbusLink;
import com.dorsavia.soa.impl.ibus.link.ctrl.RemoteControlMgr;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.soa.impl.ibus.util.XMLRequest;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * list today's files from client run dir
 */
@Deprecated
public class OnClientFileList implements XMLRequest {
  private final IbusLink link;

  public OnClientFileList(IbusLink link) {
    this.link = link;
  }

  @Override
  public void execute(int peerId, Config req, CompletableFuture<String> cf) throws Exception {
    RemoteControlMgr remoteControl = link.getRemoteControl();
    List<String> files = remoteControl.getFilesForReport();
    // The future is completed synchronously; an empty dir or a listing error gives [].
    cf.complete(JsonUtils.MAPPER.writeValueAsString(files));
  }

}
