/*
 * Stores and reads package rules as "packageRule" child nodes of a Config.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.PackageRule;
import com.dorsavia.psrv.repo.ticket.TicketUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PackageRuleUtil {

    public static void addPackageRule(PackageRule pkg, Config cfg) {
        // Replaces any rule with the same package id and keeps the nodes sorted by that id.
        TicketUtil.addOrderedNode("packageRule", pkg.asConfig(), cfg, S.PackageRule0.PACKAGE_ID.getName());
    }

    public static List<PackageRule> getPackageRules(Config cfg) {
        // Each node is wrapped in CfgPackageRule, in node order.
        return cfg.streamNodes("packageRule").map(CfgPackageRule::new).collect(Collectors.toCollection(() -> new ArrayList<>(256)));
    }

}
