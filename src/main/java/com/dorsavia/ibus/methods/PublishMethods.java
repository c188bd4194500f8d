/*
 * Declares two publish calls: one addressed by topic and request id, one by frame.
 */
package com.dorsavia.ibus.methods;

public interface PublishMethods {

    void publish(int topic, int len, byte[] payload, int off, int reqId, boolean wait);

    void publishFrame(byte[] payload, int len, int off, boolean wait);

}
