/*
 * Unchecked exception for parse failures, with a message and optional cause.
 */
package com.dorsavia.ixs.parse;

public class IXSParseException extends RuntimeException {
public IXSParseException(String msg) {
  super(msg);
}
public IXSParseException(String msg, Throwable t) {
  super(msg,t);
}
}
