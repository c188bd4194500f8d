/*
 * A file path, plus whether that file comes from an inherited layer.
 */
package com.dorsavia.psrv.repo;

public interface FileDesc {
    String getPath();
    boolean isInherited();
}
