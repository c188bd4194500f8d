package com.dorsavia.util.ffs;

import com.dorsavia.logging.Log;
import com.dorsavia.util.appctx.AppContext;

import java.io.File;
import java.io.IOException;

/**
 * An interface for FFS factories.
 */
public interface FFSFactoryIfc {

  /**
   * @return the app context associated with this factory
   */
  AppContext getAppContext();
  
  /**
   * @return the root directory for application writes
   */
  File getSaveDir();

  /**
   * Creates a FFS file.
   * 
   * @param   file the file to be created
   * 
   * @return  an abstract FFS object for the specified File
   * 
   * @throws  java.io.IOException   if a system error occurs
   */
  FFS create( File file ) throws IOException;

  /**
   * Creates a FFS file. Automatically stores a backup on the "replication"
   * directory. Replication is transparent i.e. changes to the FFS object
   * will be automatically transferred to the backup file. 
   *
   * @param   file the file to be created
   * @return  an abstract FFS object for the specified File
   *
   * @throws  java.io.IOException   if a system error occurs
   */
  FFS createReplicated( File file, long backupPeriod )
    throws IOException;

  /**
   * Creates a group of FFS files. 
   * 
   * @param backupPeriod periodic backups period
   * @param atomic True if the replication of FFS to the backup location
   * must be done atomically. False if not. Atomic replication is transparent
   * when journaling. 
   * 
   * @return the replication group
   */
  FFSGroupIfc createGroup( long backupPeriod, boolean atomic );

  /**
   * Sets the notional maximum journalsize, which can be used
   * by client code to signal when flush should be called.
   * 
   * @param maxJournalSize the maximum number of entries allowed in the 
   * journal
   */
  void setMaxJournalSize( int maxJournalSize );

  /**
   * Throws DisabledException when replication is not available; otherwise log receives the
   * activation message for module.
   */
  void checkReplicationEnabled( Log log, Object module )
    throws DisabledException;

  /**
   * Copies file to its backup location; with async true the copy may complete after this call
   * returns.
   */
  void copyToBackup( File file, boolean async ) throws IOException;

  /**
   * Deletes the backup of a file.
   * @param file file to delete
   * @param async true if deletion must be async
   * @throws IOException if delete cannot be performed
   */
  void deleteToBackup( File file, boolean async ) throws IOException;

  /**
   * The value last given to setMaxJournalSize.
   */
  int getMaxJournalSize();

  /**
   * Creates a file for the specified relative path
   *
   * @param relPath relative path (using "/" as path separator)
   *
   * @return a file corresponding to "relPath"
   */
  File file( String relPath );

  /**
   * Creates a modifier for the file at relPath in the main location.
   */
  FileModifier createLocalModifier( String relPath ) throws IOException;
  /**
   * Creates a modifier for the counterpart of relPath; in FFSFactory this is the file under the
   * backup directory.
   */
  FileModifier createRemoteModifier( String relPath ) throws IOException;
  
  /**
   * Checked, so callers must handle disabled replication explicitly.
   */
  public static class DisabledException extends Exception {
    public DisabledException( String message ) { super( message ); }
  } 
   
  }
