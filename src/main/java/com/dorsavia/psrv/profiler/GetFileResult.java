/*
 * Carries a file's name and raw bytes; Jackson deserializes it as GetFileResultImpl.
 */
package com.dorsavia.psrv.profiler;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.psrv.profiler.spi.GetFileResultImpl;

@JsonDeserialize(as=GetFileResultImpl.class)
public interface GetFileResult {
    String getFileName();
    byte [] getData();
}
