/*
 * Query naming one file of a profile; Jackson deserializes it as CfgGetFile.
 */
package com.dorsavia.psrv.profiler;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.psrv.profiler.spi.CfgGetFile;

@JsonDeserialize(as=CfgGetFile.class)
public interface GetFile extends ProfileInfo {
    String getFileName();
}
