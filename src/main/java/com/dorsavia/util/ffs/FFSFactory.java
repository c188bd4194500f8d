package com.dorsavia.util.ffs;

import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.net.CloseUtils;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.util.Check;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.AppContextUtils;
import com.dorsavia.util.ffs.journal.AsyncFFS;
import com.dorsavia.util.ffs.journal.JournaledFFS;
import com.dorsavia.util.ffs.journal.SmartManager;
import com.dorsavia.util.persist.FileCopier;
import com.dorsavia.util.persist.PersistencePI;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

// -- FFSFactory -------------------------------------------------------------

/**
 * A factory for creating journaled FFS objects. Allows the automatic 
 * configuration of journaling parameters.
 */
public class FFSFactory extends AbstractFFSFactory implements FFSFactoryIfc { 

  // -- Fields ---------------------------------------------------------------

  private final Properties info;
  /**
   * Default comes from FFS_ASYNC_WRITE; create( file, readOnly ) reads it at each call, so
   * setAsyncWrite affects only FFS created afterwards.
   */
  private boolean asyncWrite;
  /**
   * One timer serves both the asynchronous backup copies and the periodic flushes of every
   * replicated FFS built by this factory.
   */
  private final LLTimer timer;
  /**
   * Never read from the properties; stays null until setSaveDir, and backup paths are computed
   * relative to it.
   */
  private File saveDir;
  /**
   * Null means replication is off: checkReplicationEnabled throws, copyToBackup does nothing and
   * backup() returns null.
   */
  private File backupSaveDir;
 
  // -- Basic factory methods ------------------------------------------------
 
  /**
   * Creates a FFSFactory configured from the standard system properties
   * of the VM.
   * 
   * @deprecated specify {@link AppContext}
   */
  @Deprecated
  public FFSFactory() { 

    this( System.getProperties() );
  }
		   
  /**
   * Creates a FFSFactory configured from the supplied
   * properties.
   * 
   * @param info properties to be used for configuration
   * 
   * @deprecated specify {@link AppContext}
   */
  @Deprecated
  public FFSFactory( Properties info ) {

    this( AppContextUtils.getCurrentContext( true ), info );
  }
  
  /**
   * Creates a FFSFactory with default properties
   * @param ctx app context
   */
  public FFSFactory( AppContext ctx ) {
    
    this( ctx, new Properties() );
  }
  
  /**
   * Creates a FFSFactory configured from the supplied properties.
   * 
   * @param ctx app context
   * @param info properties to be used for configuration
   */
  public FFSFactory( AppContext ctx, Properties info ) {
    
    super( ctx );

    this.info = info; 
    
    asyncWrite = FFSPI.FFS_ASYNC_WRITE.getBoolean( info );
    
    // Journal sizes are read as sizes from the properties and narrowed to int through Check.isInt.
    setMaxJournalSize( Check.isInt( FFSPI.FFS_MAX_JOURNAL_SIZE.getName(), 
      FFSPI.FFS_MAX_JOURNAL_SIZE.getSize( info ) ) );
    
    setMaxJournalSizeBeforeGivingUp( Check.isInt( 
      FFSPI.FFS_MAX_JOURNAL_SIZE_BEFORE_GIVING_UP.getName(), 
      FFSPI.FFS_MAX_JOURNAL_SIZE_BEFORE_GIVING_UP.getSize( info ) ) );    

    // The backup period is read once here; changing the properties later does not change the
    // timer.
    timer = getTimer( ctx, PersistencePI.BACKUP_PERIOD.getDuration( info ) );    
  }
  
   /**
    * Sets the root directory for application writes
    *
    * @param saveDir directory to be used as root for writes
    */
   public void setSaveDir( File saveDir ) {

     this.saveDir = saveDir;
   }
  
   /**
    * @return the root directory for application writes
    */
   @Override
  public File getSaveDir() { return saveDir; }

   /**
    * Sets the root directory for backups
    *
    * @param backupSaveDir directory to be used as backup root
    */
   public void setBackupSaveDir( File backupSaveDir ) {

     this.backupSaveDir = backupSaveDir;
   }

  @Override
  public void checkReplicationEnabled( Log log, Object module )
    throws DisabledException {
   
    // Replication is only enabled when a backup directory has been configured.
    if ( backupSaveDir == null )
      throw new DisabledException( "backupSaveDir not configured" );
    log.info( "Activate async backup for [%s] in directory %s at period %dms.", 
      module, backupSaveDir.getAbsolutePath(), 
      PersistencePI.BACKUP_PERIOD.getDuration( info ) );        
  }

  @Override
  public void copyToBackup( File file, boolean async ) throws IOException {

    // Without a backup directory the copy is skipped silently rather than failing.
    if ( backupSaveDir != null )
      if ( async )
        FileCopier.asyncCopy( file, backup( file ), timer );
      else
        Files.copy( file, backup( file ) );                    
  }
 
  /**
   * Does nothing.
   */
  @Override
public void deleteToBackup( File file, boolean async ) throws IOException {
  }
  
  /**
   * Creates a FFS file.
   * 
   * @param   file the file to be created
   * 
   * @return  an abstract FFS object for the specified File
   * 
   * @throws  java.io.IOException   if a system error occurs
   */
  @Override
public FFS create( File file ) throws IOException { 
  
    return create( file, false );
  }
  
  @Override
public FFSGroupIfc createGroup( long backupPeriod, boolean atomic ) {
    
    return new FFSGroup( this, getSaveDir(), backupSaveDir, atomic, 
      backupPeriod );
  }
  
  /**
   * Creates a FFS file.
   * @param   file the file to be created
   * @return  an abstract FFS object for the specified File
   * @throws IOException if an I/O error occurs
   */
  public FFS create( File file, boolean readOnly ) throws IOException {

    return create( file, readOnly, asyncWrite );
  }
    
  // add async, if asked for, and not read only
  
  /**
   * Creates a FFS file.
   * @param   file the file to be created
   * @param async true for asynchronous operations
   *
   * @return  an abstract FFS object for the specified File
   *
   * @throws IOException if an I/O error occurs
   */  
  public FFS create( File file, boolean readOnly, boolean async ) 
    throws IOException { 

    // Async applies only to writable files; a read-only file always gets a plain FlatFileSystem
    // whatever async says.
    if ( !readOnly && async )
      return new AsyncFFS( file, AsyncFFS.getOrCreateQueue( appContext,
        "FFS-IO" ) );
    else
      return new FlatFileSystem( file, readOnly );
  }
  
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
  @Override
public FFS createReplicated( File file, long backupPeriod )
    throws IOException {

    return createReplicated( file, backup( file ), backupPeriod );
  }

  /**
   * Mirrors the file's path under saveDir into backupSaveDir, e.g. saveDir /data, file
   * /data/a/x.ffs and backupSaveDir /bak give /bak/a/x.ffs.
   */
  File backup( File file ) { 
    
    if ( backupSaveDir == null )
      return null;
    
    return new File( backupSaveDir, Files.getRelativePath( file, saveDir ) );    
  }
  
  /**
   * Creates a FFS file. Replicates the file in the specified location. 
   * Replication is transparent i.e. changes to the FFS object
   * will be automatically transferred to the backup file. 
   *
   * @param   file the file to be created
   * @return  an abstract FFS object for the specified File
   *
   * @throws  IOException   if a system error occurs
   */
  public FFS createReplicated( File file, File backup, long period )
    throws IOException {
    
    // The main file follows the factory's asyncWrite setting, while the backup opened by copyFFS
    // is always synchronous.
    FFS main = create( file, false );
 
    try {
      
      // copy rather than create, so that existing content of the main FFS
      // is carried over to the backup
      
      FFS back = copyFFS( main, backup, false );
      // The manager is fully configured before main is wrapped; setOrigin comes last because it
      // needs the JournaledFFS that wraps main.
      SmartManager mgr = new SmartManager( appContext, back );
      mgr.setupPeriodicFlush( timer, period );
      mgr.setMaxJournalSize( getMaxJournalSize() );
      mgr.setMaxJournalSizeBeforeGivingUp( getMaxJournalSizeBeforeGivingUp() );
      JournaledFFS journaledFFS = new JournaledFFS( main, mgr );
      mgr.setOrigin( main, journaledFFS );
      return journaledFFS;
    }
    catch ( Exception e ) { 
              
      // Any failure after main was opened closes it before the error is rethrown as an
      // IOException.
      CloseUtils.close( main );
      
      throw ExceptionUtils.throwIO( e );
    }    
  }
  
  
  /**
   * Main must be open, since its current content is copied to file before that file is opened as
   * an FFS.
   */
  private FFS copyFFS( FFS main, File file, boolean async ) 
    throws IOException {
    
    main.copyTo( file, false );
    
    return create( file, false, async );    
  }  
  
  @Override
  public FileModifier createRemoteModifier( String relPath ) 
    throws IOException {
    
    // The remote modifier writes to the backup counterpart of relPath, not to the main file.
    return new LocalFileModifier( backup( file( relPath ) ) );
  }
    
  public void setAsyncWrite( boolean asyncWrite ) {
    
    this.asyncWrite = asyncWrite;
  }
  
}
