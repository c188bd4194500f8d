/*
 * Unchecked exception that carries only a message.
 */
package com.dorsavia.netutils.io;

public class BufferFullException extends RuntimeException{

    public BufferFullException(String msg)
    {
        super(msg);
    }

}
