/*
 * Bus command handler for CMD_REBOOT_PEER that calls reboot on its Backup parent and ignores the
 * message bytes.
 */
package com.dorsavia.psrv.failover.handler;

import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;
import com.dorsavia.psrv.failover.Backup;

public class RebootPeer extends Command<Backup>
{
   public RebootPeer(Backup parent)
   {
      super(parent, "CMD_REBOOT_PEER", CSConst.CMD_REBOOT_PEER);
   }

   @Override
   public void exec(byte[] buf, int off, int len) throws Exception
   {
      parent.reboot();
   }
}
