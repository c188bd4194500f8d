package com.dorsavia.psrv.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;
import java.util.Collections;

/**
 * Payload used to express desired package-customer associations changes
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddRemovePackagesToCustomers {
  public Collection<String> customerIds;
  public Collection<String> addedPackageIds;
  public Collection<String> removedPackageIds;

  /**
   * Appends to the existing customerIds and returns this for chaining. The field must already hold
   * a mutable collection.
   */
  public AddRemovePackagesToCustomers customerIds(String... customerId) {
    Collections.addAll(customerIds, customerId);
    return this;
  }

  /**
   * Adds one id per call; the same precondition applies to both package collections.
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
