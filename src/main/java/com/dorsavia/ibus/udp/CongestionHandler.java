/*
 * A disposeable callback for reacting to congestion; PacketSender takes one through a setter.
 */
package com.dorsavia.ibus.udp;

import com.dorsavia.util.Disposeable;

public interface CongestionHandler extends Disposeable {

	void handleCongestion();
}
