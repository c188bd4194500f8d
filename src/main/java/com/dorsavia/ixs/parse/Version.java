package com.dorsavia.ixs.parse;

/**
 * ICAPI-IXS Version Number 
 */
public class Version extends com.dorsavia.util.version.Version {
	public Version() {
		super("icapi-ixs", 0, 0, 0);
	}

	@Override
	protected void doChecks() {
		// Version check against com.dorsavia.imc 16.0.0.
		checkIfPresent("com.dorsavia.imc", 16, 0, 0, false);
	}

}
