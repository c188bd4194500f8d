/*
 * Exposes the customer collection built by the FS factory through the CustomerManager API. Each
 * call delegates to that one collection.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.CustomerManager;
import com.dorsavia.psrv.repo.Repository;

import java.io.File;
import java.util.Collection;

public class FSCustomerManager implements CustomerManager {

	private final FSCollectionIfc<Customer> customers;
	
	public FSCustomerManager(FS fs, File dir, CSOptions opt, Repository repo, ProcessServer srv) {
		this.customers = fs.customers(dir, opt, repo, srv);
	}
	
	@Override
	public Collection<Customer> getCustomers() {
		return customers.getAll();
	}

	@Override
	public Customer getCustomer(String id) {
		return customers.get(id);
	}

	@Override
	public File getDir() {
		return customers.getDir();
	}

	@Override
	public boolean hasCustomer(String id) {
		return customers.hasItem(id);
	}

	@Override
	public Customer addCustomer(String customerId) {
		// Ids are trimmed on creation, so " c1 " is stored as c1. The other methods pass ids
		// through unchanged.
		return customers.addFromConfig(customerId.trim(), Configs.create());
	}

	@Override
	public void deleteCustomer(String customerId) {
		customers.remove(customerId);
	}

	@Override
	public Customer updateCustomer(String id, Config config) {
		Customer customer = customers.addOrUpdate(id, config);
		// After a config update, the customer's chosen distribution gets a backing entry if the
		// repository has it, so getDistribution stops returning null.
		customer.ensureDistribExists();
		return customer;
	}

}
