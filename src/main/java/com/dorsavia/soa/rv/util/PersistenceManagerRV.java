package com.dorsavia.soa.rv.util;

import com.dorsavia.soa.rv.SupportsRendezvous;

/**
 * The implementation of the persistence features needed by the {@link  com.dorsavia.soa.rv.SupportsRendezvous}
 * framework.
 */
public interface PersistenceManagerRV extends SupportsRendezvous {
}
