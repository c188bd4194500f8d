/*
 * Resolves the default home: a "Server" folder under the Horizon home.
 */
package com.dorsavia.psrv;

import com.dorsavia.launchutils.HorizonHome;

import java.io.File;

public class PsrvHome {

  public static File getDefaultHome() {
    return new File(HorizonHome.getHorizonHome(), "Server");
  }
}
