package com.dorsavia.psrv.repo.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.CustomerManager;

import java.io.File;
import java.util.Collection;

/**
 * A customer manager that delegates all calls to a switchable CustomerManager
 * that is by default a disabled customer manager.
 */
public class SwitchableCustomerManager implements CustomerManager {
    private CustomerManager delegate;
    /**
     * Kept so that setDelegate(null) can switch back to it.
     */
    private final DisabledCustomerManager disabled;

    public SwitchableCustomerManager(File rootDir) {
        // Starts disabled until a real delegate is set.
        delegate = disabled = new DisabledCustomerManager(rootDir);
    }

    /**
     * Switches the delegate of this customer manager.
     *
     * @param delegate the new delegate, or null to turn off this customer manager.
     */
    public void setDelegate(CustomerManager delegate) {
        // Null falls back to the disabled manager, so delegate is never null.
        this.delegate = delegate != null ? delegate : disabled;
    }

    @Override
    public Collection<Customer> getCustomers() {
        return delegate.getCustomers();
    }

    @Override
    public Customer addCustomer(String customerId) {
        return delegate.addCustomer(customerId);
    }

    @Override
    public void deleteCustomer(String customerId) {
        delegate.deleteCustomer(customerId);
    }

    @Override
    public Customer updateCustomer(String id, Config config) {
        return delegate.updateCustomer(id, config);
    }

    @Override
    public Customer getCustomer(String id) {
        return delegate.getCustomer(id);
    }

    @Override
    @JsonIgnore
    public File getDir() {
        return delegate.getDir();
    }

    @Override
    public boolean hasCustomer(String id) {
        return delegate.hasCustomer(id);
    }
}
