package com.dorsavia.soa.impl.proto.ibus;

public interface SOAConst {

	public interface Connector {
		String XML_BUS_ID = "connectService.busId";
		String BIN_BUS_ID = "bin.busId";
		/**
		 * The one-byte request that GetClockInfo sends.
		 */
		int BIN_REQ_GET_CLOCK_INFO = 67;
	}

}
