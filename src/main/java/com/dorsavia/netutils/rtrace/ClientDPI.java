/*
 * Property descriptors for the UDP trace client: the server host and port, identifiers for the
 * chain and for this sender, whether this sender is last in the chain, and its rank. isLastInChain
 * defaults to false and rankInChain to -1.
 */
package com.dorsavia.netutils.rtrace;

import com.dorsavia.util.PropertyInfo;

public interface ClientDPI {

  PropertyInfo HOST = new PropertyInfo("host", "The host where the UDP server resides.").copy(true);
  PropertyInfo PORT = new PropertyInfo("port", "The port that the UDP server listens to.").copy(true);

  PropertyInfo PROCESS_ID = new PropertyInfo("processId", "A string that identifies the sender process.").copy(true);
  PropertyInfo CHAIN_ID = new PropertyInfo("chainId", "A string that identifies the chain of processes").copy(true);
  PropertyInfo IS_LAST_IN_CHAIN = new PropertyInfo("isLastInChain", "Boolean that indicates that the sender process is the last one to process a given event.", "false");
  PropertyInfo RANK_IN_CHAIN = new PropertyInfo("rankInChain", "An integer in [0-255] that allows to define the ordering in a process chain. Useful if the server receives timestamps in the wrong order.", "-1");

}
