package com.dorsavia.agent.common;

/**
 * Receives the full buffer of a command that ForwardedCommand has already executed locally.
 */
public interface ForwardSink {

    void exec(byte[] buf, int off, int len) throws Exception;
    
}
