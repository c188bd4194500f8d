package com.dorsavia.soa.impl.proto.ibus;

public interface SOAConst {

	public interface Connector {
		String XML_BUS_ID = "connectService.busId";
		String BIN_BUS_ID = "bin.busId";
		/**
		 * GetClockInfo sends this same value as a literal byte, so the two must change together.
		 */
		int BIN_REQ_GET_CLOCK_INFO = 67;
	}

}
