/*
 * Bus command handler for CMD_PUSH_JARS that has its Backup parent receive jars; the message bytes
 * are not read.
 */
package com.dorsavia.psrv.failover.handler;

import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;
import com.dorsavia.psrv.failover.Backup;

public class PushJars extends Command<Backup>
{

   public PushJars(Backup parent)
   {
      super(parent, "CMD_PUSH_JARS", CSConst.CMD_PUSH_JARS);
   }

   @Override
   public void exec(byte[] buf, int off, int len) throws Exception
   {
      parent.receiveJars();
   }

}
