/*
 * Starts a bus proxy built from the JVM system properties and passes it to a Reconnecter named
 * "proxy". main returns right after.
 */
package com.dorsavia.ibus.run;

import com.dorsavia.ibus.proxy.clt.IBusProxy;
import com.dorsavia.net.Reconnecter;

public class RunProxy
{
    public static void main(String[] args)
    {
        IBusProxy proxy = new IBusProxy(System.getProperties());
        new Reconnecter(proxy,"proxy", 5000L, true);
    }
}
