/*
 * Manages customers by id: listing, adding, updating from a Config, deleting and checking
 * existence, plus the directory they are kept in.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;

import java.io.File;
import java.util.Collection;

public interface CustomerManager {
    Collection<Customer> getCustomers();

    Customer addCustomer(String id);

    void deleteCustomer(String id);

    Customer updateCustomer(String id, Config cfg);

    Customer getCustomer(String id);

    @JsonIgnore
    File getDir();

    boolean hasCustomer(String customerId);
}
