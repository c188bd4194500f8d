/*
 * Declares the indicator-logging properties with their defaults; the log period is a
 * comma-separated list of durations, and categories default to none.
 */
package com.dorsavia.util.jmx;

import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.PropertyInfoLoader;

public interface IndicatorsPI {

    PropertyInfoLoader _L = new PropertyInfoLoader(IndicatorsPI.class, "/icapi/pty/pty_Indicators.xml");

    PropertyInfo INDICATORS_LOG_ENABLED = _L.get("indicators.logEnabled", "true");
    PropertyInfo INDICATORS_LOG_PERIOD = _L.get("indicators.logPeriod", "5s,1m,2m,5m");
    PropertyInfo INDICATORS_LOG_CATEGORIES = _L.get("indicators.logCategories", null);

}
