/*
 * Unchecked exception that carries a separate detail string beside its message and cause.
 */
package com.dorsavia.psrv.depman;

public class GradleResolverException extends RuntimeException {
	private final String detail;

	public GradleResolverException(String message, String detail, Throwable cause) {
		super(message, cause);
		this.detail = detail;
	}

	public String getDetail() {
		return detail;
	}
}
