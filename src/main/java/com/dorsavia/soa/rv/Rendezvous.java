package com.dorsavia.soa.rv;

import java.util.Collection;

public interface Rendezvous<T> {
	/**
	 * SOA components should call this method to release their request.
	 */
	public void release();

	/**
	 * Lists every token still held on the same service, not only this one.
	 */
	public Collection<String> getUserIdentifiers();

	public Class<T> getService();
}
