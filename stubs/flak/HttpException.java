// Stand-in for the flak web framework, written from its callers in this tree.
package flak;

/** Answers the request with the given status and message. */
public class HttpException extends RuntimeException {
	private final int status;

	public HttpException(int status, String msg) {
		super(msg);
		this.status = status;
	}

	public int getStatus() { return status; }
}
