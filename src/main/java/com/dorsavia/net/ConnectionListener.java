/*
 * Callback that receives each ConnectionEvent a Connectable dispatches to its registered
 * listeners.
 */
package com.dorsavia.net;

import java.util.EventListener;

public interface ConnectionListener extends EventListener
{
    void handleConnectionEvent(ConnectionEvent event);
}
