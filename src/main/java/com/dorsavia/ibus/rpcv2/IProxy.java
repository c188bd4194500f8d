package com.dorsavia.ibus.rpcv2;

/**
 * marker interface for proxies of objects living in a remote process.
 */
public interface IProxy {

}
