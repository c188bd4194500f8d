package com.dorsavia.util;

/**
 * Dispose.dispose catches and logs anything thrown by dispose().
 */
public interface Disposeable {
	/** Dispose this object. Called when it is not needed anymore to free resources  */ 
	public void dispose() throws Exception;
}
