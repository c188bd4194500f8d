package com.dorsavia.ibus;

public class Version extends com.dorsavia.util.version.Version {

	/**
	 * Passes the name "I-Bus" and three version numbers to the shared Version base.
	 */
	public Version() {
		super("I-Bus", 16, 99, 0);
	}

	@Override
	protected void doChecks() {
		// in case we use some common classes that are updated frequently, we check for them:
		check("com.dorsavia",1,23,8);
	}

}
