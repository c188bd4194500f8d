/*
 * Receives the changed progress and its latest error, or null when there is none.
 */
package com.dorsavia.fmk2.util.progress;

import java.util.EventListener;

public interface ProgressEventListener extends EventListener
{
 void onProgress(Progress p, Throwable t) throws Exception;
}
