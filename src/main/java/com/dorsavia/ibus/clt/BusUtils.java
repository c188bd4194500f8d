package com.dorsavia.ibus.clt;

import com.dorsavia.io.Serialization;

import java.io.IOException;
import java.util.Map;

/**
 * Utility methods.
 * 
 */
public class BusUtils {

	/**
	 * Convert a response to a map.
	 * 
	 * @param buf
	 *            raw data from method call
	 * @param offset
	 *            offset in buffer
	 * @return the map contained in the buffer
	 * @throws IOException
	 *             if error reading
	 */
	public static Map<?,?> toMap(byte[] buf, int offset) throws IOException {
		return Serialization.toObject(Serialization.MAP_SERIALIZER, buf, offset, buf.length-offset);
	}
}
