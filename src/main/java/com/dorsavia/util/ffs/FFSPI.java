package com.dorsavia.util.ffs;

import com.dorsavia.PI;

/**
 * Flat File System implementation options
 */
public interface FFSPI {


  /**
   * No file locking with subsequent FileStateModifiedExceptions
   */
  public static final PI FFS_NO_FILE_LOCK = new PI( "ffs.noFileLock", "false" );
  

  /**
   * Write buffer maximum size
   */
  public static final PI FFS_WB_MAX_SIZE = new PI( "ffs.wb.maxSize", 
    "1024" );

  /**
   * Write buffer maximum time
   */
  public static final PI FFS_WB_MAX_TIME = new PI( "ffs.wb.maxTime", 
    "4ms" );   



  /**
   * With the default of true, FFSFactory wraps every writable file in AsyncFFS unless configured
   * otherwise.
   */
  public static final PI FFS_ASYNC_WRITE = new PI( "ffs.asyncWrite", "true" );

  /**
   * The number of entries that the journal manager FFS can contain before it
   * is requested to flush
   */
  public static final PI FFS_MAX_JOURNAL_SIZE = new PI( "ffs.maxJournalSize", 
    "900000" );

  /**
   * The maximum journal size before giving up
   */
  public static final PI FFS_MAX_JOURNAL_SIZE_BEFORE_GIVING_UP = new PI( 
    "ffs.maxJournalSizeBeforeGivingUp", "10MB" );

}
