/*
 * Declares this library's name and three version numbers to the shared version base class, and
 * lists the dependency checks that doChecks runs.
 */
package com.dorsavia.netutils;

public class Version extends com.dorsavia.util.version.Version
{
    public Version ()
    {
        super ("Dorsavia-NetUtils", 16, 99, 0);
    }

    @Override
    protected void doChecks ()
    {
        check ("com.dorsavia", 1, 26, 2);
        check (dep ("com.dorsavia", 9, 8, 4, "framework-9.8.3", "SocketUtils.setSoTimeout(Socket, int)"));
        checkIfPresent ("com.dorsavia.ims.tlv", 0, 0, 22);
    }
}
