/*
 * Holds a single id string set by the constructor and never exposed.
 */
package com.dorsavia.psrv.analysis;

public class VPDistRef {

    private String id;

    public VPDistRef(String id) {
        this.id = id;
    }
}
