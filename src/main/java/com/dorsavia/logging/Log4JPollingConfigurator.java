/*
 * Log4j Configurator that loads an XML configuration and re-reads it at a fixed interval.
 */
package com.dorsavia.logging;

import java.net.URL;

import org.apache.log4j.spi.Configurator;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.xml.DOMConfigurator;

public class Log4JPollingConfigurator implements Configurator {
	public void doConfigure(URL url, LoggerRepository repository) {
		String warn = null;
		// Seconds between checks of the file. The value stays 30 when log4j.watchDelay is unset or
		// is not a number, because Long.parseLong throws in both cases.
		long watchDelaySeconds = 30;
		try {
			watchDelaySeconds = Long.parseLong(System.getProperty("log4j.watchDelay"));
		} catch (Exception ex) {
			warn = "Cannot get watch delay from \"log4j.watchDelay\" system property";
		}
		// Log4j takes milliseconds, so 30 seconds becomes 30000.
		DOMConfigurator.configureAndWatch(url.getPath(), watchDelaySeconds * 1000);

		final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(getClass());
		// The warning is held until here so that it is written through the configuration just
		// loaded.
		if (warn != null) {
			logger.warn(warn);
		}
		logger.info("Log4j configured using " + url);
		logger.info("Log4j watch-delay is " + watchDelaySeconds + 's');
	}
}
