/*
 * Represents one distribution version during analysis: the customers releasing it and the
 * Distribution it came from. It never reports itself as orphaned, so any distribution reference
 * keeps a package or module in use.
 */
package com.dorsavia.psrv.analysis;

import com.dorsavia.psrv.repo.Distribution;

import java.util.Collection;
import java.util.HashSet;

public class DistRef extends Ref {

    private final Collection<String> customers = new HashSet<>();
    private Distribution dist;

    public DistRef(String id) {
        super(id);
    }

    public void addCustomer(String customerId) {
        customers.add(customerId);
    }

    /**
     * True once at least one customer id has been added; repeated ids collapse in the set.
     */
    public boolean isOk() {
        return !customers.isEmpty();
    }

    @Override
    public boolean isOrphan() {
        return false;
    }

    public void setDist(Distribution dist) {
        this.dist = dist;
    }

    public Distribution getDist() {
        return dist;
    }
}
