/*
 * Numeric codes for binary-protocol request kinds, each distinct, from 1 to 7.
 */
package com.dorsavia.soa.impl.ibus.link;

public interface BinReqs {
	int GET_FILE_SLICE = 1;
	int AUTH_WITH_PASSWORD = 2;
	int AUTH_WITH_TOKEN = 3;
	int UPDATE_PASSWORD = 4;
	int REQ_REQUIRE_SERVICE = 5;
	int REQ_REQUEST_SERVICE_ACCESS = 6;
	int NOTIFY_SERVICE_ACCESS = 7;
}
