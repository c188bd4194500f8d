package com.dorsavia.soa.rv;

/**
 * Trait interface SOA services implementing this interface can be waited for all
 * their existing users to have released their reservation token. This is done using 
 * the {@code RendezvousAPI}.
 * 
 *
 */
public interface SupportsRendezvous {

}
