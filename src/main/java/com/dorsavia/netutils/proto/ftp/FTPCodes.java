/*
 * Reply codes that FTPException uses to sort failures into classes.
 */
package com.dorsavia.netutils.proto.ftp;

public interface FTPCodes {
  int INVALID_USERNAME_OR_PWD = 430;
  int SYNTAX_ERROR_SERIES = 500;
  int COMMAND_NOT_ACCEPTED_SERIES = 400;
}
