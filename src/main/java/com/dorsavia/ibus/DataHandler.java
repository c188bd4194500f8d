/*
 * DataListener whose publish, peer-data and request callbacks all do nothing, so subclasses
 * override only the callbacks they need.
 */
package com.dorsavia.ibus;

public class DataHandler implements DataListener {
    @Override
    public void onPublish(int topic, byte[] data, int offset, int size, boolean needsCopy) throws Exception {

    }

    @Override
    public void onData(int peerId, byte[] data, int offset, int size, boolean needsCopy) throws Exception {

    }

    @Override
    public void onRequest(int requestId, int peerId, byte[] data, int offset, int size, boolean needsCopy) throws Exception {

    }
}
