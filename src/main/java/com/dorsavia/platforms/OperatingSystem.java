package com.dorsavia.platforms;

public interface OperatingSystem {
    String canonicalName();
    boolean isWindows();
    boolean isLinux();
    boolean isSolaris();

    /** Obtain corresponding library filename for the given library name.
     * IE: example-clib is the library name, i.e., what we would typically
     * use in System.loadLibrary.
     * This method will convert the given name into the file name appropriate
     * for the OS. For example, in Linux, it would return libexample-clib.so
     * @param name Name of the library
     * @return filename of the library
     */
    String getSharedLibFilename(String name);

    /**
     * String constants for the three operating systems that the isWindows, isLinux and isSolaris
     * checks cover.
     */
    interface CanonicalNames{
        String LINUX    = "linux";
        String WINDOWS  = "windows";
        String SOLARIS  = "solaris";
    }
}
