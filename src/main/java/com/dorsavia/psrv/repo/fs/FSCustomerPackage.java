/*
 * Customer package backed by a config. Its module instances are kept as a collection in the
 * instances subfolder, which the FS factory builds from the package's folder and repository when
 * the package is constructed.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.CustomerModuleInstance;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.impl.CfgCustomerPackage;

import java.io.File;
import java.util.Map;

public class FSCustomerPackage extends CfgCustomerPackage {
	
	private final File dir;
	private final Repository repo;
	private final FSCollectionIfc<CustomerModuleInstance> instances;
	
	public FSCustomerPackage(FS fs, File dir, Config cfg, Repository repo) {
		super(cfg);
		this.dir = dir;
		this.repo = repo;
		this.instances = fs.customerInstances(new File(dir, "instances"), repo);
	}

	
	@Override
	public Config getInstanceConfig(String key) {
		return null;
	}
	
	
	
	@Override
	public Map<String, Config> getInstanceConfigs() {
		return null;
	}
	
	
	
}
