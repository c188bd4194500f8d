/*
 * Holds a file name and its bytes, which the GetFileResult getters return as they were stored,
 * without copying the array.
 */
package com.dorsavia.psrv.profiler.spi;

import com.dorsavia.psrv.profiler.GetFileResult;

public class GetFileResultImpl implements GetFileResult {
    private String fileName;
    private byte[] data;

    /**
     * The no-argument constructor leaves both fields null.
     */
    public GetFileResultImpl() {
    }

    public GetFileResultImpl(String fileName, byte[] data) {
        this.fileName = fileName;
        this.data = data;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public byte[] getData() {
        return data;
    }
}
