/*
 * Contract for a disposable unit of work that performs one backup.
 */
package com.dorsavia.util.persist;

import com.dorsavia.util.Disposeable;

public interface BackupTask extends Disposeable {

    public void backup() throws Exception;

}
