/*
 * Source of the sequence numbers that JournaledFFS draws after each journaled change; DUMMY
 * returns 0 from both getters and ignores setSequenceNumber, for setups that need no numbering.
 */
package com.dorsavia.util.ffs.journal;

public interface SeqNumProvider {

    public static final SeqNumProvider DUMMY = new SeqNumProvider() {
        public long genSequenceNumber() {
            return 0;
        }
        public long getSequenceNumber() {
            return 0;
        }
        public void setSequenceNumber(long sequenceNumber) {
        }
    };

    public long genSequenceNumber();

    public long getSequenceNumber();

    public void setSequenceNumber(long sequenceNumber);

}
