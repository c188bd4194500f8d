package com.dorsavia.soa.impl.proto;

import com.dorsavia.soa.Service;

/**
 * Client-side implementation of a service.
 */
public interface SPClientService<T extends Service<T>> extends Service<T> {
}
