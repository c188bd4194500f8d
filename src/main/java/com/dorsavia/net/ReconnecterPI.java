/*
 * Declares the reconnecter's configurable properties, each looked up by key in an XML resource
 * with a default value string; Reconnecter reads them through the ReconnecterProperties
 * subinterface.
 */
package com.dorsavia.net;

import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.PropertyInfoLoader;

public interface ReconnecterPI {

    PropertyInfoLoader _L = new PropertyInfoLoader(ReconnecterPI.class, "/icapi/pty/pty_ReconnecterProperties.xml");

    PropertyInfo NAME = _L.get("name", null);

    PropertyInfo PERIOD = _L.get("period", "5s");

    /**
     * A default of zero means no limit, since Reconnecter only gives up when maxAttempts is
     * positive.
     */
    PropertyInfo MAX_ATTEMPTS = _L.get("maxAttempts", "0");

    PropertyInfo MANDATORY = _L.get("mandatory", "false");

    PropertyInfo BACKGROUND = _L.get("background", "false");

    PropertyInfo EXIT_ON_FAILURE = _L.get("exitOnFailure", "false");

    /**
     * Read through the DISABLED alias; when true, Reconnecter neither registers as a listener nor
     * connects.
     */
    PropertyInfo DISABLE_AUTOMATIC_CONNECTION = _L.get("disableAutomaticConnection", "false");
}
