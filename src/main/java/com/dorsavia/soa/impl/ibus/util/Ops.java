/*
 * Four negative byte constants naming control operations: cancel, add ids, remove ids and request
 * more.
 */
package com.dorsavia.soa.impl.ibus.util;

public interface Ops {
    byte CANCEL = -2;
    byte ADD_IDS = -3;
    byte REMOVE_IDS = -4;
    byte REQUEST_MORE = -5;
}
