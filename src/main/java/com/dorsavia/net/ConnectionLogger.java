package com.dorsavia.net;

import com.dorsavia.util.SingleShotLagDetector;

/**
 * Class handling the low level process of connecting, printing a warning
 * message if the connection takes too long and providing debug information
 * upon success or failure
 * @see SingleShotLagDetector 
 */
class ConnectionLogger
{
    /**
     * Five seconds, in milliseconds, before the "Still not connected" warning is reported.
     */
    private final long timeout = 5000;
    private String addressInfo;
    private SingleShotLagDetector ld;
    private Throwable lastError;
    private long connectionTimeNanos;
    private final Connectable con;

    /**
     * @param con Connectable
     */
    public ConnectionLogger(Connectable con)
    {
        this.con = con;
    }

    /**
     * Handle a 'connecting to' low level action
     * @param addressInfo String
     */
    public void connecting(String addressInfo) {
        this.addressInfo = addressInfo;
        startLagDetector("Still not connected to " + addressInfo);
    }

    /**
     * Arms a SingleShotLagDetector reporting a "still not connected to..."
     * message if the connection is not established within the timeout
     * (five seconds).
     * @param message String
     */
    private void startLagDetector(String message)
    {
        ld = new SingleShotLagDetector(timeout, false, message);
        ld.armTimer();
    }
    
    /**
     * Stops the SingleShotLagDetector and logs the 'connection established'
     * message.
     * @param message String
     */
    public void connected(final String message) {
        // Without an earlier connecting() call there is no timer, and nothing is logged.
        if (ld == null)
            return;

        ld.disarmTimer();
        // Elapsed nanoseconds are shown in milliseconds with two decimals, so 1234567 ns prints as
        // 1.23ms.
        ConnectableUtils.info(con, "%s to %s in %.02fms", message, addressInfo, ld.getNanos()/1e6);
    }

    /**
     * Stores the last low level issue that prevented from successful connection.
     * Stops the SingleShotLagDetector.
     * @param t Throwable
     */
    public void failed(Throwable t) {
        // The error is recorded even when no timer exists; the elapsed time is captured only when
        // one does.
        this.lastError = t;
        if (ld != null) {
            ld.disarmTimer();
            connectionTimeNanos = ld.getNanos();
        }
    }

    /**
     * Returns a pre formatted error message based on the last recorded low level
     * error 
     * @return String
     */
    public String getLastErrorMessage()
    {
        // If failed() came before any connecting(), the time stays 0 and the address prints as
        // null.
        return String.format("Connection to %s failed after %.02fms with error %s", addressInfo, connectionTimeNanos/1e6, lastError);
    }
}
