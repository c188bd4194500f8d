// Stand-in for the flak web framework, written from its callers in this tree.
package flak;

import java.io.InputStream;
import java.net.InetSocketAddress;

public interface Request {
	/** The decoded path, without the query. */
	String getPath();

	String getMethod();

	Query getQuery();

	/** The url-encoded body, read on first call. */
	Form getForm();

	String getHeader(String name);

	String getCookie(String name);

	InputStream getInputStream();

	InetSocketAddress getRemoteAddress();

	Response getResponse();
}
