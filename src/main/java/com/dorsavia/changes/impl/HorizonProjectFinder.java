package com.dorsavia.changes.impl;

import com.dorsavia.changes.CH;
import com.dorsavia.changes.OrgInfo;
import com.dorsavia.changes.ProjectFinder;
import com.dorsavia.fmk2.util.cfg.util.Configs;

public class HorizonProjectFinder implements CH.OrgInfo, ProjectFinder {

    @Override
    public OrgInfo guess(String fullOrg) {
        // Keep only the last dot-separated segment, e.g. com.dorsavia.hmm2 -> hmm2. A name without
        // dots stays whole.
        String org = fullOrg.replaceAll(".*\\.", "");

        if (org.equals("hmm2")) org = "hmm3-bridge";

        if (org.equals("psrv")) return gitlab(fullOrg, "fmk2-psrv");

        // Unknown names still map to GitLab when under com.dorsavia. Any other org gives null.
        if (!(org.contains("fmk2") || org.startsWith("hmm3-") || org.startsWith("hsdk-") || org.startsWith("hmm-") ||
                org.equals("horizontrader") || org.equals("algotrader")))
            if (fullOrg.startsWith("com.dorsavia."))
                return gitlab(fullOrg, org);
            else
                return null;

        return gitlab(fullOrg, org);
    }
    private static OrgInfo gitlab(String fullOrg, String org) {
        // Inserts a dash before a trailing "trader", e.g. horizontrader -> horizon-trader,
        // algotrader -> algo-trader.
        org = org.replaceAll("([^-])trader$", "$1-trader");
        return orgInfo(SERVER_URL, "https://gitlab.example", ORG, fullOrg, NAME, org, SERVER_TYPE, OrgInfo.ServerType.GITLAB);
    }

    private static OrgInfo orgInfo(Object... pairs) {return new CfgOrgInfo(Configs.create(pairs));}
}
