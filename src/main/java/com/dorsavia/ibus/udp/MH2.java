/*
 * Header helpers. The header is 4 bytes, and the top two bits of its first byte mark a normal
 * packet (00), a chain start (10) or a continuation (11). The low 30 bits of the header hold the
 * sequence number.
 */
package com.dorsavia.ibus.udp;

public class MH2 {
	public static final byte MASK_2BITS = (byte) 0xC0;
	public static final int MASK_SEQNUM = 1073741823;
	public static final byte FLAG_CHAIN_FIRST = (byte) 0x80;
	public static final byte FLAG_CHAIN_CONT= (byte) 0xC0;
	public static final int LENGTH = 4;
	
	public static boolean isFirst(byte header) {
		return (header & MASK_2BITS) == FLAG_CHAIN_FIRST;
	}
	
	public static boolean isNormal(byte header) {
		return (header & MASK_2BITS) == 0;
	}
	
}
