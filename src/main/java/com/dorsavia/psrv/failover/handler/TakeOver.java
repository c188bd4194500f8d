/*
 * Bus command handler for CMD_TAKE_OVER that calls softTerminate on its FailoverManager parent;
 * the message bytes are not read.
 */
package com.dorsavia.psrv.failover.handler;

import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;
import com.dorsavia.psrv.failover.FailoverManager;

public class TakeOver extends Command<FailoverManager>
{
   public TakeOver(FailoverManager parent)
   {
      super(parent, "CMD_TAKE_OVER", CSConst.CMD_TAKE_OVER);
   }

   @Override
   public void exec(byte[] buf, int off, int len) throws Exception
   {
      parent.softTerminate();
   }

}
