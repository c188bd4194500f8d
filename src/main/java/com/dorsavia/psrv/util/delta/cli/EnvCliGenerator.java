/*
 * Builds the whole script for an environment delta by appending every section to one buffer in a
 * fixed order. The order is: optional header and environment properties, settings, optional hosts,
 * users, calendars, macros, distribution and packages, then super processes. The package and
 * super-process generators receive the zip as well. The finished script is stored in the zip as
 * script.pcs, and the zip is then closed.
 */
package com.dorsavia.psrv.util.delta.cli;

import com.dorsavia.fmk2.util.file.Zipper;
import com.dorsavia.net.Close;
import com.dorsavia.psrv.util.delta.ConfigDelta;
import com.dorsavia.psrv.util.delta.DistribDelta;
import com.dorsavia.psrv.util.delta.EnvDelta;
import com.dorsavia.psrv.util.delta.GenOptions;

import java.io.IOException;
import java.util.Date;

public class EnvCliGenerator {

  private final EnvDelta delta;
  private final GenOptions options;
  private final Zipper zip;
  /**
   * Created anew by each generate call and shared by all the gen helpers that write into it.
   */
  private StringBuilder out;

  public EnvCliGenerator(EnvDelta delta, GenOptions options, Zipper zip) {
    this.delta = delta;
    this.options = options;
    this.zip = zip;
  }

  /**
   * @return the pcs script
   * @throws IOException file error
   */
  public String generate() throws IOException {
    out = new StringBuilder();
    if (options.generateHeader) {
      out.append("# Generated on ").append(new Date()).append('\n');
      out.append("# Environment: ").append(getEnvName()).append('\n');
    }
    if (options.includeEnvProperties) {
      genEnvProperties();
    }
    genEnvSettings();
    if (options.includeHostChanges)
      genHosts();
    genUsers();
    genCalendars();
    genMacros();
    // we need to erase packages before removing the distribution
    if (delta.getDistribution().isDeleted()) {
      new PackageCliGenerator(delta, out, options, zip).genPackages();
      genDistribution();
    } else {
      // Otherwise the distribution is installed before any package commands are written.
      genDistribution();
      new PackageCliGenerator(delta, out, options, zip).genPackages();
    }
    genSuperProcesses();
    String script = out.toString();
    // The script is added only after every section has been written, and the zip is closed before
    // the script is returned.
    zip.addText("script.pcs", script);
    Close.close(zip);


    return script;
  }


  private void genSuperProcesses() {
    if (delta.getSuperProcesses().isChanged())
      new SuperProcessCliGenerator(delta.getSuperProcesses(), out, options, zip).generate();
  }

  /**
   * Prefers the after name, falls back to the before name, and uses ??? when neither exists.
   */
  private String getEnvName() {
    if (delta.getAfter() != null)
      return delta.getAfter().getName();
    else if (delta.getBefore() != null)
      return delta.getBefore().getName();
    else
      return "???";
  }

  private void genDistribution() {
    DistribDelta dist = delta.getDistribution();
    // An update installs the new version and a deletion uninstalls; if neither applies, nothing is
    // written.
    if (dist.isUpdated())
      out.append("distribution install ").append(dist.getDistributionId()).append(' ').append(dist.getNewVersion()).append('\n');
    else if (dist.isDeleted())
      out.append("distribution uninstall ").append(dist.getDistributionId()).append('\n');
  }

  private void genHosts() {
    // The hosts delta may be null, so it is checked before isChanged.
    if (delta.getHosts() != null && delta.getHosts().isChanged())
      new HostsCliGenerator(delta.getHosts(), out, options).generate();
  }

  private void genUsers() {
    if (delta.getUsers().isChanged())
      new UsersCliGenerator(delta.getUsers(), out, options).generate();
  }

  private void genCalendars() {
    if (delta.getCalendars().isChanged())
      new CalendarCliGenerator(delta.getCalendars(), out, options).generate();
  }

  private void genMacros() {
    if (delta.getMacros().isChanged())
      new MacrosCliGenerator(delta.getMacros(), out, options).generate();
  }

  private void genEnvProperties() {
    ConfigDelta delta = this.delta.getEnvProperties();
    if (delta != null && delta.isChanged()) {
      new ConfigCliGenerator(delta, out, "env set", options).generate();
      out.append('\n');
    }
  }

  private void genEnvSettings() {
    // Settings are always passed to the generator, but the blank separator line is added only when
    // they changed.
    new ConfigCliGenerator(delta.getEnvSettings(), out, "env settings", options).generate();
    if (delta.getEnvSettings().isChanged())
      out.append('\n');
  }

}
