/*
 * A Connectable that also holds properties and supplies its name, info text, its own Log and a
 * Reconnecter.
 */
package com.dorsavia.net;

import com.dorsavia.logging.Log;
import com.dorsavia.util.HasProperties;

public interface Connectable2 extends Connectable, HasProperties {

	String getConnectableInfo();

	String getConnectableName();

	Log getLog();

	Reconnecter getReconnecter();

}
