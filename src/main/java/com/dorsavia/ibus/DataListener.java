package com.dorsavia.ibus;

/**
 * Listener for received data from IBus.<br>
 * Accepts either Pub/Sub data or Point to Point data.
 * 
 *
 */
public interface DataListener extends PublishListener, P2PListener {

}
