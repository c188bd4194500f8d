/*
 * UDPInput passes rerequest an inclusive missing range, and passes acknowledge its last in-order
 * number.
 */
package com.dorsavia.ibus.udp;

import com.dorsavia.util.Disposeable;

import java.io.IOException;

public interface UDPController extends Disposeable {

	public void rerequest(int from, int to) throws IOException;

	public void acknowledge(int seqnum);
}
