/*
 * Checked exception that FixedPacketQueue throws when its unacknowledged window reaches capacity.
 */
package com.dorsavia.ibus.udp;

public class CongestionException extends Exception{

	public CongestionException(String msg) {
		super(msg);
	}

}
