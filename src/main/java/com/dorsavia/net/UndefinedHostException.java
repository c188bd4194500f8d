/*
 * IOException thrown when the connect target is still the placeholder host name.
 */
package com.dorsavia.net;

import java.io.IOException;

public class UndefinedHostException extends IOException {

	public UndefinedHostException(String msg) {
		super(msg);
	}

}
