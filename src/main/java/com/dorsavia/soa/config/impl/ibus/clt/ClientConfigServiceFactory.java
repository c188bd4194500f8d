/*
 * Same factory under another name; CSFrontEnd passes this class to its parent.
 */
package com.dorsavia.soa.config.impl.ibus.clt;

public class ClientConfigServiceFactory extends CSClientServiceFactory {
}
