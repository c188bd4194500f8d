package com.dorsavia.psrv.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Payload used to express desired package-customer associations changes
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddRemovePackagesToCustomers {
  public Collection<String> customerIds = new ArrayList<>();
  public Collection<String> addedPackageIds = new ArrayList<>();
  public Collection<String> removedPackageIds = new ArrayList<>();

  /**
   * Appends to the existing customerIds and returns this for chaining.
   */
  public AddRemovePackagesToCustomers customerIds(String... customerId) {
    Collections.addAll(customerIds, customerId);
    return this;
  }

  /**
   * Adds one id per call.
   */
  public AddRemovePackagesToCustomers addPackages(String packageIds) {
    Collections.addAll(addedPackageIds, packageIds);
    return this;
  }

  public AddRemovePackagesToCustomers removePackages(String packageIds) {
    Collections.addAll(removedPackageIds, packageIds);
    return this;
  }
}
