/*
 * Receives each state change with its event and extra argument.
 */
package com.dorsavia.soa.util.fsm;

public interface FSMListener<S, E> {
	void onTransition(S prev, S next, E msg, Object obj);
}
