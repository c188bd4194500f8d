package com.dorsavia.fmk2.util.progress;

/**
 * provides access to default progress
 */
public interface ProgressProvider
{
    /**
     * Looked up on every ActiveStep start and completion.
     */
    DefaultProgress getProgress();
}
