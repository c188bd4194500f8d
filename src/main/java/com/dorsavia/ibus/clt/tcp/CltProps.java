/*
 * Deprecated alias of ClientInfo that declares no members of its own.
 */
package com.dorsavia.ibus.clt.tcp;

import com.dorsavia.ibus.ClientInfo;

@Deprecated
public interface CltProps extends ClientInfo {}
