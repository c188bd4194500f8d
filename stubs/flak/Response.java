// Stand-in for the flak web framework, written from its callers in this tree.
package flak;

import java.io.OutputStream;

public interface Response {
	void addHeader(String name, String value);

	/** Has no effect once the output stream was taken. */
	void setStatus(int status);

	void redirect(String url);

	/** Sends status and headers on the first call. */
	OutputStream getOutputStream();

	Request getRequest();

	/** Lets the body be gzipped when the client accepts it. */
	void setCompressionAllowed(boolean b);
}
