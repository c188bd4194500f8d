package com.dorsavia.util.ffs;

import com.dorsavia.io.Files;
import com.dorsavia.net.CloseUtils;
import com.dorsavia.util.Check;
import com.dorsavia.util.CompareUtils;
import com.dorsavia.util.PropUtils;
import com.dorsavia.util.ffs.journal.AtomicFFSReplicator;
import com.dorsavia.util.ffs.journal.JournalManager;
import com.dorsavia.util.ffs.journal.JournaledFFS;
import com.dorsavia.util.ffs.journal.SmartManager;
import com.dorsavia.util.persist.PersistencePI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A container for a group of FFS files. Is convenient for modules that
 * require persistence of FFS data simultaneously in which case they can use 
 * this class as a group of JournaledFFS's can be setup that will be managed
 * at once for periodic backups. Also maintains a file structure that has 
 * the same layout as the data files, should the handling of these multiple
 * files be necessary. 
 */
public class FFSGroup extends AbstractFFSGroup implements FFSGroupIfc {

  // -- Fields ---------------------------------------------------------------
  
  private final List<FFS> list = new ArrayList< FFS >();
  /**
   * Holds only the managers of journaled files created in compatibility or atomic mode; init hands
   * them to AtomicFFSReplicator.
   */
  private final List< SmartManager > jnl = new ArrayList< SmartManager >();
  private final FFSFactory factory;
  private final File baseDir;
  /**
   * Once true, createFFS throws and getFFS is allowed; set only after init has succeeded, so a
   * failed init can be retried.
   */
  private boolean init;
  /**
   * Snapshot of list taken by init; null before that.
   */
  private FFS[] array;
  
  /**
   * Not final: setBackupDir can replace it after construction. Null disables replication.
   */
  private File backupDir;  
  
  private AtomicFFSReplicator replicator;
  
  // piggyback the new functionality on this code so that clients can use it
  // where needed
  private boolean compatibilityMode;
      
  // -- Basic factory methods ------------------------------------------------
  
  /**
   * A group for files in a given base directory. 
   * 
   * @param baseDir the directory
   * @param atomic true if all files are in atomic
   * 
   * @deprecated now atomicity is specified through methods
   */
  @Deprecated
  public FFSGroup( File baseDir, boolean atomic ) {
    
    this( null, baseDir, atomic );
    
    // baseDir is maintained as main, and replicated in backupSaveDir
    if ( atomic )
      compatibilityMode = true;
  }
  
  /**
   * A group for files in a given base directory. 
   * 
   * @param baseDir the directory
   * @param atomic true if all files are in atomic
   * 
   * @deprecated now atomicity is specified through methods
   */
  @Deprecated
  public FFSGroup( FFSFactory factory, File baseDir, boolean atomic ) {
           
    // Starts with no backup directory and a 30000 ms period; in compatibility mode setBackupDir
    // must be called before init.
    this( factory, baseDir, null, false, 30000 );
    
    if ( atomic )
      compatibilityMode = true;
  }  
  
  /**
   * A group for files in a given base directory
   * 
   * @param factory the FFS factory used for FFS created by this object
   * @param baseDir the directory such that baseDir is replicated 
   * as backupDir
   * @param backupDir the directory such that baseDir is replicated here 
   * @param atomic true if all files must be replicated atomically
   * @param backupPeriod period of backups
   */
  public FFSGroup( FFSFactory factory, File baseDir, File backupDir,
    boolean atomic, long backupPeriod ) {

    super( factory != null ? factory : new FFSFactory(), atomic, 
      backupPeriod );
    
    this.baseDir = Check.notNull( "baseDir", baseDir );
    this.backupDir = backupDir;
    
    // Without a factory, one is built whose properties carry baseDir, backupDir and backupPeriod.
    this.factory = factory != null ? factory : new FFSFactory( 
      PropUtils.create( PersistencePI.SAVE_DIR, baseDir,
      PersistencePI.BACKUP_SAVE_DIR, backupDir, 
      PersistencePI.BACKUP_PERIOD, backupPeriod ) );    
    
    // The backup must differ from the base, or main and backup would be the same files.
    if ( CompareUtils.equals( backupDir, baseDir ) )
      throw new IllegalArgumentException( 
        "baseDir and backupDir are identical" );    
    
    setMaxJournalSize( this.factory.getMaxJournalSize() );
  
    setMaxJournalSizeBeforeGivingUp( 
      this.factory.getMaxJournalSizeBeforeGivingUp() );
  }
  
  public File relPath( File dir, String relPath ) {
  
    if ( dir == null )
      return null;
    
    // The "/" separators are converted to the platform separator, e.g. dir /data and "a/b.ffs"
    // give /data/a/b.ffs on Unix. A null dir yields null, so an unset backupDir passes through.
    return new File( dir, relPath.replace( "/", File.separator ) );    
  } 
  

  @Override
  public FFS createFFS( String relPath ) throws IOException {
  
    // Every file must be created before init takes its snapshot of the list.
    if ( init )      
      throw new IllegalStateException( "Already initialized." );    
    
    File file = relPath( baseDir, relPath );
    File backupFile = relPath( backupDir, relPath );
    
    FFS ffs;
      
    if ( compatibilityMode ) {
      
      ffs = factory.create( file );
      
      // No target yet: init attaches the backup once backupDir is known.
      SmartManager sm = new SmartManager( factory.getAppContext(), null );
      ffs = new JournaledFFS( ffs, sm );
      jnl.add( sm );      
    }
    else if ( atomic && backupDir != null ) { // replicate later in batch
           
      ffs = factory.create( file );
      // Copied before the backup is opened, so the backup starts with main's current content.
      ffs.copyTo( backupFile, false );

      FFS backup = factory.create( backupFile, false, false );
      SmartManager sm = new SmartManager( factory.getAppContext(), backup );
      sm.setMaxJournalSize( factory.getMaxJournalSize() );
      sm.setMaxJournalSizeBeforeGivingUp( 
        factory.getMaxJournalSizeBeforeGivingUp() );
      ffs = new JournaledFFS( ffs, sm );
      jnl.add( sm );
    } 
    else { // can replicate right away if required
       
      // Non-atomic files replicate independently, each with its own periodic flush.
      ffs = backupDir == null ? factory.create( file ) :
        factory.createReplicated( file, backupFile, backupPeriod );
    }
    
    list.add( ffs );

    return ffs;
  }
  
  /**
   * Once this method is called, no further FFS can be created in this group
   * and the periodic backups are started when replication applies.
   * @throws IOException if something went wrong
   */
  @Override
public void init() throws IOException {

    if ( !init ) {

      array = list.toArray( new FFS[ 0 ] );

      if ( compatibilityMode ) {

        // Compatibility mode needs backupDir by now, since the backup targets are attached here.
        if ( backupDir == null )
          throw new IllegalStateException( 
            "backupDir has not been set" );

        for ( FFS ffs : array ) {

          File backupFile = backup( ffs.getFile() );
          ffs.copyTo( backupFile, false );
          FFS backup = factory.create( backupFile, false, false );
          ( ( JournaledFFS ) ffs ).getManager().setTarget( backup );

          replicator = new AtomicFFSReplicator( factory.getAppContext(), 
            jnl.toArray( new JournalManager[ 0 ] ) );
        }
      }
      else if ( atomic && backupDir != null )
        replicator = new AtomicFFSReplicator( factory.getAppContext(), 
          jnl.toArray( new JournalManager[ 0 ] ) );

      if ( replicator != null ) {
       
        // The replicator buffer is bounded by the group's maximum journal size.
        replicator.setMaxBufferSize( maxJournalSize );
        replicator.startPeriodicBackups( backupPeriod );  
      }
      
      init = true;
    }    
  }

  File backup( File file ) {
    
    return new File( backupDir, Files.getRelativePath( file, baseDir ) );
  }
  
  @Override
public FFS[] getFFS() {

    if ( !init )
      throw new IllegalStateException( "Not initialized." );
    
    return array;
  }
  
  @Override
public void close() throws IOException {
    
    for ( FFS ffs : list )
      CloseUtils.close( ffs );    
  }

  /**
   * Restricted method
   * @param backupDir used to override a backup directory computed
   * at construction
   */
  public void setBackupDir( File backupDir ) {

    // The directory is created before it is stored. It affects only files created or initialized
    // afterwards.
    Files.mkdirs( backupDir );
    
    this.backupDir = backupDir;
  }  
  
}
