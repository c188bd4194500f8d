/*
 * Groups an operating system and architecture with a platform key and library file naming.
 */
package com.dorsavia.platforms;

public interface Platform {
    OperatingSystem getOperatingSystem();
    Architecture    getArchitecture();
    String          getPlatformKey();
    String          getLibFileName(String libname);
}
