package com.dorsavia;

/**
 * Version of the framework classes of the root package, checked by the ibus, javagen and netutils
 * versions; numbered like the I-Bus, JavaGen and NetUtils versions.
 */
public class Version extends com.dorsavia.util.version.Version {

    public Version() {
        super("Dorsavia-Framework", 16, 99, 0);
    }
}
