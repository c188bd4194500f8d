/*
 * Replaces customer management when it is turned off. Read paths keep working, with an empty
 * customer list and hasCustomer always false, while adding, deleting, updating and fetching a
 * single customer throw IllegalStateException. Only the base directory is kept, and getDir reports
 * it.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.CustomerManager;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

class DisabledCustomerManager implements CustomerManager {
    private final File baseDir;

    public DisabledCustomerManager(File baseDir) {
        this.baseDir = baseDir;
    }

    @Override
    public Collection<Customer> getCustomers() {
        return Collections.emptyList();
    }

    @Override
    public Customer addCustomer(String customerId) {
        throw unsupportedOperation();
    }

    @Override
    public void deleteCustomer(String customerId) {
        throw unsupportedOperation();
    }

    @Override
    public Customer updateCustomer(String id, Config config) {
        throw unsupportedOperation();
    }

    @Override
    public Customer getCustomer(String id) {
        // Throws rather than returning null, even though hasCustomer says no customer exists.
        throw unsupportedOperation();
    }

    @Override
    public File getDir() {
        return baseDir;
    }

    @Override
    public boolean hasCustomer(String id) {
        return false;
    }

    /**
     * Returns the exception instead of throwing it, so call sites write throw
     * unsupportedOperation() and the compiler sees each method end in a throw.
     */
    private IllegalStateException unsupportedOperation() {
        return new IllegalStateException("customers support disabled");
    }

}
