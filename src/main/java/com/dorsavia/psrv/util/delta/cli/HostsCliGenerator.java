/*
 * Writes the host section of the script: a comment header, then an env host remove line for each
 * deleted host id, then the commands for each updated host. An updated host gets an env host add
 * line when it is new, followed by its config and properties deltas written by ConfigCliGenerator
 * under env host -id prefixes.
 */
package com.dorsavia.psrv.util.delta.cli;

import com.dorsavia.psrv.util.delta.GenOptions;
import com.dorsavia.psrv.util.delta.HostDelta;
import com.dorsavia.psrv.util.delta.HostsDelta;

class HostsCliGenerator {
  private final HostsDelta delta;
  private final StringBuilder out;
  private final GenOptions options;

  HostsCliGenerator(HostsDelta delta, StringBuilder out, GenOptions options) {
    this.delta = delta;
    this.out = out;
    this.options = options;
  }

  void generate() {
    out.append("# Agent Hosts configuration\n");
    delta.getDeleted().forEach(this::deleteHost);
    delta.getUpdated().forEach(this::updateHost);
  }

  private void updateHost(HostDelta host) {
    // A new host is added with -noCheck and -noDefaultNetwork before any of its config lines are
    // written.
    if (host.isNew()) {
      out.append("env host add ").append(host.getId())
          .append(" -noCheck")
          .append(" -noDefaultNetwork")
          .append("\n");
    }
    new ConfigCliGenerator(host.getDelta(), out, "env host -id " + host.getId() + " config", options).generate();
    new ConfigCliGenerator(host.getProperties(), out, "env host -id " + host.getId() + " properties", options).generate();
  }

  private void deleteHost(String hostId) {
    out.append("env host remove ").append(hostId).append('\n');
  }
}
