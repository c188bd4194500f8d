/*
 * IOException that carries a failed FTP command and the reply code the server gave for it, with
 * the message "COMMAND <cmd> failed: <reply line>". toConnectionException turns reply 430 into an
 * authentication failure and every other code into ConnectionException.UNKNOWN.
 */
package com.dorsavia.netutils.proto.ftp;

import com.dorsavia.net.ConnectionException;

import java.io.IOException;

public class FTPException extends IOException {
  private static final long serialVersionUID = -7434100406636375808L;


  private final String cmd;
  private final int code;

  public FTPException(int code, String message, String cmd) {
    super(getMessage(message, cmd));
    this.cmd = cmd;
    this.code = code;
  }

  private static String getMessage(String msg, String cmd) {
    return "COMMAND "+cmd+" failed: "+msg;
  }

  /**
   * True for codes 400 through 499, such as 421 or 450; 5xx and any other code give false.
   */
  public boolean isTransient() {
    return code >= FTPCodes.COMMAND_NOT_ACCEPTED_SERIES && code < FTPCodes.SYNTAX_ERROR_SERIES;
  }

  public int getReturnCode() {
    return code;
  }

  public String getFailedCommand() {
    return cmd;
  }

  public static ConnectionException toConnectionException(FTPException e) {
    if(e.code == FTPCodes.INVALID_USERNAME_OR_PWD) {
      return new ConnectionException(e.getMessage(), ConnectionException.AUTH_FAILED, false);
    } else {
      return new ConnectionException(e.getMessage(), ConnectionException.UNKNOWN, true);
    }
  }

}
