/*
 * Handles the set-crontab command through a Unix crontab manager. The request's "data" string
 * replaces the crontab, and the crontab read back afterwards is returned as the reply. The request
 * must be a HashMap, and any other map type fails at the cast.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;
import com.dorsavia.agent.utils.cron.CronTabManager;
import com.dorsavia.agent.utils.cron.UnixCronTabManager;

import java.util.HashMap;

public class SetCronTab  extends Command<Agent> {

    private final CronTabManager cronTab = new UnixCronTabManager();

    public SetCronTab(Agent agent) {
        super(agent,"CMD_SET_CRONTAB", CSConst.CMD_SET_CRONTAB);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object query0(Object req) throws Exception {
        HashMap<String, Object> map = (HashMap<String, Object>) req;
        cronTab.setCronTab((String) map.get("data"));
        return cronTab.getCronTab();
    }
}
