/*
 * Long property built only from Config metadata, with all behaviour inherited from LongPty.
 */
package com.dorsavia.fmk2.util.cfg;

public class TimestampPty extends LongPty {
    public TimestampPty(Config info) {
        super(info);
    }
}
