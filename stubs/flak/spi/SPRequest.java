// Stand-in for the flak web framework, written from its callers in this tree.
package flak.spi;

import flak.Request;

public interface SPRequest extends Request {}
