/*
 * Bus command handler for CMD_SYNC_REPO that calls syncRepo on its FailoverManager parent, without
 * reading the message bytes.
 */
package com.dorsavia.psrv.failover.handler;

import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;
import com.dorsavia.psrv.failover.FailoverManager;

public class SyncRepo extends Command<FailoverManager>
{
   public SyncRepo(FailoverManager parent)
   {
      super(parent, "CMD_SYNC_REPO", CSConst.CMD_SYNC_REPO);
   }

   @Override
   public void exec(byte[] buf, int off, int len) throws Exception
   {
      parent.syncRepo();
   }

}
