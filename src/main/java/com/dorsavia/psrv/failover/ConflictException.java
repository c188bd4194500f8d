package com.dorsavia.psrv.failover;

import java.util.List;

/**
 * Exception raised when it exists a conflict between the submited commit and
 * other new commits on the main server.
 */
public class ConflictException extends RuntimeException {

	/**
	 * Ref names flagged as conflicts. BackupSlave throws this only with a non-empty list.
	 */
	private final List<String> refs;

	public ConflictException(List<String> refs) {
		this.refs = refs;
	}

	public List<String> getRefs() {
		return refs;
	}
}
