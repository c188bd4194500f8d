/*
 * Unchecked exception with no members beyond those inherited from RuntimeException.
 */
package com.dorsavia.psrv.failover;

public class NeedTerminateException extends RuntimeException {

}
