/*
 * Property descriptors that FTPConnection reads: a required host, port 21 by default, anonymous
 * credentials by default, active or passive data mode (active by default), the prefix of the
 * capture logger name, and the receive timeout applied to the control and listening sockets.
 */
package com.dorsavia.netutils.proto.ftp;

import com.dorsavia.util.PropertyInfo;

public interface FTPDPI {


  PropertyInfo HOST = PropertyInfo.PIB.str("host").reqd();
  PropertyInfo PORT = PropertyInfo.PIB.integer("port").def("21");
  PropertyInfo USER = PropertyInfo.PIB.str("username").def("anonymous");
  PropertyInfo PWD = PropertyInfo.PIB.passwd("password").def("anonymous@example.com");
  PropertyInfo MODE = PropertyInfo.PIB.str("mode").def("active").desc("FTP mode (active or passive).").choice("active", "passive");

  PropertyInfo CAPTURE_LOGGER = PropertyInfo.PIB.str("captureLogger").def("CAPTURE").desc("Logger for capturing FTP commands and replies.");
  PropertyInfo RECV_TIMEOUT = PropertyInfo.PIB.duration("recvTimeout").def("30s").desc("Specifies the SO_TIMEOUT to set on the socket (it will be closed if no data is received for this duration). Set a positive duration to enable (eg. 30s, 5m, ...).");

}
