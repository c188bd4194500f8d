/*
 * Single property for the trace server: the UDP port it binds.
 */
package com.dorsavia.netutils.rtrace;

import com.dorsavia.util.PropertyInfo;

public interface ServerDPI {

  PropertyInfo PORT = new PropertyInfo("port", "The port that the UDP server listens to.").copy(true);


}
