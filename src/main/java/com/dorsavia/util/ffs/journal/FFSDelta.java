package com.dorsavia.util.ffs.journal;

/**
 * Marker interface for the delta queue of a JournalManager.
 */
public interface FFSDelta {
}
