package com.dorsavia.util.ffs;

import com.dorsavia.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * File modification API for local files
 */

public class LocalFileModifier implements FileModifier {

  private final RandomAccessFile raf;
  
  /**
   * Creates a local file modifier
   *
   * @param file to modificate
   *
   * @throws IOException if an I/O error has occurred
   */
  public LocalFileModifier( File file ) throws IOException {
    
    // The enclosing directory is created first, since opening in "rw" mode creates the file but
    // not its directories.
    Files.createEnclosingDir( file );
    
    this.raf = new RandomAccessFile( file, "rw" );
  }
  
  @Override
  public void append( byte[] buf ) throws IOException {
  
    append( buf, 0, buf.length );
  }
  
  @Override
  public void append( byte[] buf, int off, int length ) 
    throws IOException {
    
    // Always seeks to the current end, so an earlier overwrite position never affects where
    // appended bytes go.
    raf.seek( raf.length() );
    raf.write( buf, off, length );
  }
  
  @Override
  public void overwrite( long pos, byte[] buf, int off, int length ) 
    throws IOException {
    
    raf.seek( pos );
    raf.write( buf, off, length );    
  }
  
  @Override
  public void close() throws IOException {
    
    raf.close();
  }
}
