/*
 * Customer module instance backed by a config passed to the superclass, keeping the folder and
 * repository it was loaded from.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.impl.CfgCustomerModuleInstance;

import java.io.File;

public class FSCustomerModuleInstance extends CfgCustomerModuleInstance {

	private final File dir;
	private final Repository repo;
	
	public FSCustomerModuleInstance(File dir, Config cfg, Repository repo) {
		super(cfg);
		this.dir = dir;
		this.repo = repo;
	}
	


}
