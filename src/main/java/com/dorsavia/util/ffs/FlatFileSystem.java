/*
 * Stores named byte blobs in one file: a 16-byte header, then 4-byte-aligned chunks. Each chunk
 * holds a big-endian length, an Adler32 checksum, a status byte, a length-prefixed path and the
 * data. Opening locks the header, checks magic and version, then buildIndex walks every chunk:
 * named ones fill map, unnamed ones go to FreeList, and ones left mid-transaction are settled by
 * the commit flag byte in the header. store0 reuses a slot, takes a free area or appends, and
 * delete turns a chunk into a free area by blanking its header. Public methods that move the file
 * pointer or use the scratch buffers hold the instance lock, directly or through the method they
 * call.
 */
package com.dorsavia.util.ffs;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.Files;
import com.dorsavia.io.IO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ffs.journal.AbstractFFS;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

/**
 * Class FlatFileSystem allows read-write access to all the elements of a closed
 * file system in the same way as with a ZIP file.
 */
public class FlatFileSystem extends AbstractFFS implements FFS {

  private static final Log log = Logging.get(FlatFileSystem.class);
  /**
   * Largest logical length copied through a single byte array; above it getRawCopy throws and
   * copyTo streams instead.
   */
  private static final int MAX_ARRAY_LENGTH = 2147483639;

  /**
   * Header layout is MAGIC, PAD, major and minor as big-endian ints, 4 bytes each, so the first
   * chunk starts at 16.
   */
  private static final int HEADER_LENGTH = 16;
  private static final String MAGIC = "INGA";
  /**
   * Byte 6 of the file falls inside PAD, and its space there equals FLAG_NOT_COMMITTED, so a fresh
   * header starts with no commit pending.
   */
  private static final String PAD = "   A";
  private static final int MAJOR_VERSION = 1;
  private static final int MINOR_VERSION = 1;
  /**
   * Values of the status byte at offset 12 of a chunk; CREATE and DELETE mark chunks touched by a
   * transaction that is not yet settled.
   */
  private static final int STATUS_NORMAL = 0;
  private static final int STATUS_CREATE = 1;
  private static final int STATUS_DELETE = 2;
  /**
   * Offset of the header byte that says whether a commit was under way; if it holds
   * FLAG_COMMITTED, buildIndex commits pending chunks, otherwise it rolls them back.
   */
  private static final int INDEX_COMMIT_FLAG = 6;
  private static final int FLAG_COMMITTED = 67; //'C'
  private static final int FLAG_NOT_COMMITTED = 32; //' '

  private final File file;
  private final RandomAccessFile io;
  /**
   * Committed entries by path; an entry deleted in a transaction leaves it at once, and a created
   * one joins it only on commit.
   */
  private final HashMap<String, Entry> map;
  /**
   * Logical end of data; store0 keeps it a multiple of 4 and, from checkLevel 1, checks it against
   * the real file length.
   */
  private long length;
  private final boolean readOnly;

  /**
   * Set only while buildIndex runs, so delete(Entry) registers freed areas the way the scan does.
   */
  private boolean inBuildIndex;
  /**
   * Shared Adler32, reset before each use.
   */
  private final Checksum crc;
  private int major,minor;
  private boolean inTransaction=false;
  /**
   * Entries removed or added inside the open transaction, keyed by path; both are emptied by
   * commit, rollback and clear.
   */
  private final HashMap<String,Entry> deleted;
  private final HashMap<String,Entry> created;

  private final FreeList freeList;

  /**
   * Scratch buffers shared by the read and write helpers, so a value read into BUF must be used
   * before the next helper call overwrites it.
   */
  private final byte BUF[]=new byte[256];
  private final char CHAR_BUF[]=new char[256];
  /**
   * Source of the zero bytes that pad an appended chunk up to a multiple of 4.
   */
  private static final byte ZERO[]=new byte[4096];

  /**
   * Parsed once at class load from the system property ffs.checkLevel, 1 when unset; a non-numeric
   * value makes class initialization fail. Above 0, checksums are verified on open and in cat;
   * from 1, store0 checks length invariants; from 2, free-area alignment; from 4, it reads each
   * stored entry back.
   */
  private static final int DEFAULT_CHECK_LEVEL=Integer.parseInt(System.getProperty("ffs.checkLevel","1"));
  /**
   * buildIndex treats a named chunk longer than this as corruption.
   */
  private static final int MAX_ENTRY_SIZE=1000*100000;
  protected final int checkLevel=DEFAULT_CHECK_LEVEL;
  private static final boolean writeZeros=false;
  /**
   * Exclusive lock on the header bytes; null when locking was skipped or after close.
   */
  private FileLock lock;
  private boolean closed;
  private boolean destroyed;

  /**
   * Creates or open an existing FlatFileSystem from the specified file.
   *
   * @param file the file reference.
   * @throws IOException if an IO error happened.
   */

  public FlatFileSystem(File file) throws IOException {
    this(file,false);
  }

  /**
   * Creates or open an existing FlatFileSystem from the specified file path.
   *
   * @param filePath the file path.
   * @throws IOException if an IO error happened.
   */

  public FlatFileSystem(String filePath) throws IOException {
    this(new File(filePath));
  }

  /**
   * Creates or open an existing FlatFileSystem from the specified file.
   *
   * @param file     the file reference.
   * @param readOnly if the FlatFileSystem must be read-only.
   * @throws IOException if an IO error happened.
   */
  public FlatFileSystem(File file,boolean readOnly) throws IOException {
    if (file==null) throw new NullPointerException("File must not be null.");
    // A missing file is an error only when read-only; otherwise its parent directory is created so
    // RandomAccessFile can create the file.
    if (!file.exists()) {
      if (readOnly)
        throw new FileNotFoundException("File does not exist: "+file.getAbsolutePath());
      Files.createEnclosingDir(file);

    }
    this.readOnly=readOnly;
    this.file=file;
    map=new HashMap<>(65536);
    created=new HashMap<>();
    deleted=new HashMap<>();
    freeList=new FreeList(this);
    crc=new Adler32();
    // Must be sampled before RandomAccessFile opens in "rw" mode, because that creates the file
    // and initFFS could no longer tell a new file from an existing one.
    boolean exists=file.exists();
    io=new RandomAccessFile(file,readOnly ? "r" : "rw");
    long startTime=System.currentTimeMillis();
    initFFS(file,readOnly,exists);
    long duration=System.currentTimeMillis()-startTime;
    log.info("Opened and indexed FlatFileSystem %s (size=%.3f MB, %d entries) in %dms.",file,file.length()/1.0e6,map.size(),duration);
  }

  private void initFFS(File file,boolean readOnly,boolean exists) throws IOException {

    // Read-only instances never lock, and the FFS_NO_FILE_LOCK setting turns locking off for
    // writable ones too.
    boolean noLock=readOnly || FFSPI.FFS_NO_FILE_LOCK.getBoolean();

    log.debug(file+": noLock = "+noLock);

    if (!noLock) {

      boolean ok=false;
      try {
        log.debug("locking "+this);
        // tryLock returns null when another process holds the header region, and throws
        // OverlappingFileLockException when this JVM already holds an overlapping lock, as a
        // second instance on the same file would.
        lock=io.getChannel().tryLock(0,HEADER_LENGTH,false);
        if (lock==null) {
          throw error("File locked by another FFS instance (possibly in another process).");
        }
        ok=true;

      } catch (OverlappingFileLockException e) {
        log.error("Lock for "+file.getAbsolutePath()+" already taken",e);
        throw error("File locked by another FFS instance (possibly in another process).");
      } finally {
        // The constructor is about to fail, so the file opened there is closed here.
        if (!ok) {
          io.close();
        }
      }

    }

    boolean ok=false;
    try {
      if (!exists) {
        initHeader();
      } else {
        // An existing zero-length file gets a header when writable; when read-only it stays as is
        // and the scan finds no chunks, so it opens empty.
        if (file.length()==0) {
          if (!readOnly)
            initHeader();
        } else {
          if (file.length()<12) {
            throw error("Invalid file format");
          }
          io.seek(0);
          io.readFully(BUF,0,4);
          if (!MAGIC.equals(new String(BUF,0,4))) {
            throw error("Invalid file format.");
          }
          // Skips PAD; buildIndex reads the commit flag inside it by offset.
          io.readFully(BUF,0,4);
          major=readInt();
          minor=readInt();
          // Only the minor number is compared with the supported one.
          if (minor>MINOR_VERSION) {
            throw error("Invalid version v"+major+"."+minor+" current = v+"+MAJOR_VERSION+"."+MINOR_VERSION);
          }
        }
      }
      log.debug("Exemplar FlatFileSystem ["+file+"] format = v"+major+"."+minor);
      // checkTruncate relies on the free list and length that buildIndex fills, so it must come
      // after.
      buildIndex();
      checkTruncate();

      ok=true;
    } finally {
      // Any failure after locking releases the lock and closes the file, so a failed open leaves
      // nothing held.
      if (!ok) {
        if (lock!=null) {
          log.debug("unlocking "+this);
          lock.release();
        }
        io.close();
      }
    }

  }

  private IOException error(String msg) {
    return new IOException(msg+" File = "+file.getAbsolutePath());
  }

  /**
   * Writes a fresh header and cuts the file to 16 bytes, dropping all chunks; the space at offset
   * 6 leaves the commit flag cleared.
   */
  private synchronized void initHeader() throws IOException {
    io.seek(0);
    io.writeBytes(MAGIC);
    io.writeBytes(PAD);
    writeInt(MAJOR_VERSION);
    writeInt(MINOR_VERSION);
    io.setLength(HEADER_LENGTH);
    major=minor=MAJOR_VERSION;
  }

  /**
   * Drops the last free area FreeList reports when it reaches the logical end and shrinks the file
   * to its start. For example, a free area at 96 of length 32 with length 128 leaves length 96.
   */
  protected synchronized void checkTruncate() throws IOException {
    Entry e=freeList.getLastEntry();
    if (e!=null && e.start+e.length==length && !readOnly) {
      if (log.isDebugEnabled())
        log.debug("truncating file at "+e.start);
      freeList.remove(e);
      length=e.start;
      io.setLength(length);
    }
  }

  /**
   * Scans chunks from offset 16 until an EOFException ends the file, rebuilding map, the free list
   * and length.
   */
  private synchronized void buildIndex() throws IOException {
    inBuildIndex=true;
    long pos=HEADER_LENGTH,
            chunkLen;
    String path;
    length=pos;
    io.seek(INDEX_COMMIT_FLAG);
    // Read before the scan, because each pending chunk is committed or rolled back depending on
    // whether the last commit got as far as setting this flag.
    boolean commit=(io.read() & 0xff)==FLAG_COMMITTED;
    boolean debug=log.isDebugEnabled();
    try {
      while (true) {
        if (debug)
          log.debug("seek 0x"+Long.toHexString(pos));
        io.seek(pos);
        chunkLen=readInt();
        // readInt is big-endian and can go negative, so zero or negative lengths are treated as
        // corruption.
        if (chunkLen<=0)
          throw error("Corrupted file at 0x"+
                  Long.toHexString(pos)+": chunk size = "+chunkLen+" at pos = "+pos);
        long checksum=readCRC();
        int status=io.read() & 0xff;
        // Chunks of 13 bytes or less are taken as free areas without reading a path.
        path=chunkLen>13 ? readWord() : null;
        if (debug) {
          log.debug("status = "+Integer.toHexString(status));
          log.debug("path = ["+path+"] - len = "+chunkLen);
        }
        if (path==null || path.isEmpty()) {
          if (debug)
            log.debug("free area "+pos+" - "+(pos+chunkLen));
          while (chunkLen%4!=0) chunkLen++;
          length+=chunkLen;
          freeList.addFreeArea(pos,(int) chunkLen,true,null);
        } else {
          if (chunkLen>MAX_ENTRY_SIZE)
            throw error("Corrupted file at 0x"+Long.toHexString(pos)+": entry size = "+chunkLen);
          Entry en=new Entry(path,pos,(int) chunkLen);
          if (status==STATUS_NORMAL) {
            map.put(path,en);
            if (checkLevel>0) {
              // Data length is chunkLen minus the 14 fixed bytes and the path, e.g. 40 − 14 − 5 =
              // 21 for a five-character path; the read starts right after the path.
              checkCRC(checksum,(int) (chunkLen-path.length()-14),path,pos);
            }
          } else {
            // Pending chunks are not put in map here; commitOrRollbackEntry decides whether they
            // become entries or free space.
            length+=chunkLen;
            while (length%4!=0) length++;
            commitOrRollbackEntry(en,status,commit);
          }
        }
        // Chunks start on 4-byte boundaries, so pos skips the padding after each one.
        pos+=chunkLen;
        while (pos%4!=0) pos++;
        if (path!=null)
          length=pos;
      }
    } catch (java.io.EOFException eof) {
      if (!readOnly) {
        if (io.length()!=length)
          io.setLength(length);
      }
    }
    inBuildIndex=false;

    if (commit) {
      // Every pending chunk has now been settled on disk, so the flag is cleared.
      io.seek(INDEX_COMMIT_FLAG);
      io.write(FLAG_NOT_COMMITTED);
    }
  }

  private void commitOrRollbackEntry(Entry en,int status,boolean commit) throws IOException {
    if (commit)
      commitEntry(en,status);
    else
      rollbackEntry(en,status);
  }

  /**
   * Compares value with the Adler32 of len bytes at the current position. BUF serves lengths up to
   * 256, and longer data gets its own array.
   */
  private synchronized void checkCRC(long value,int len,String path,long pos) throws IOException {
    if (log.isDebugEnabled())
      log.debug("checkCRC "+value+", "+len);
    byte[] buf;
    if (len<0)
      throw error("Invalid buffer length: "+len+" at 0x"+Long.toHexString(pos)+" path = '"+path);
    try {
      if (len<=BUF.length)
        buf=BUF;
      else {
        buf=new byte[len];
      }
      io.readFully(buf,0,len);
      crc.reset();
      crc.update(buf,0,len);
      if (crc.getValue()!=value)
        throw error("CRC Error: "+crc.getValue()+" != "+value+", file corrupted at 0x"+Long.toHexString(pos)+", path = "+path);
    } catch (java.io.EOFException eof) {
      // Rethrown as a plain IOException so buildIndex's EOF handler doesn't take a cut-off entry
      // for the normal end of the file.
      throw error("EOF while checking CRC");
    }
  }

  /**
   * Fill patterns dump writes in slices of up to 32 bytes for free areas and entry data.
   */
  private static final byte SPACES[]={
          ' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',
          ' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' '
  };

  private static final byte STARS[]={
          '*','*','*','*','*','*','*','*','*','*','*','*','*','*','*','*',
          '*','*','*','*','*','*','*','*','*','*','*','*','*','*','*','*'
  };


  /**
   * store logs a warning when a write of at most WB_MAX_SIZE bytes takes longer than WB_MAX_TIME
   * milliseconds.
   */
  private static final int WB_MAX_SIZE=FFSPI.FFS_WB_MAX_SIZE.getInt();
  private static final long WB_MAX_TIME=FFSPI.FFS_WB_MAX_TIME.getDuration();

  /**
   * Prints the chunk layout to standard output at about one character per byte. An entry prints
   * "%%%%%%%%", a status mark, "data:", its path and stars, so a 30-byte entry with path "ab"
   * gives 16 header characters and 14 stars. Free areas print dots and spaces, and each padding
   * byte prints '>'.
   */
  public synchronized void dump() {
    int pos=HEADER_LENGTH,chunkLen;
    String path;
    try {
      while (true) {
        io.seek(pos);
        chunkLen=readInt();
        if (chunkLen<=0)
          throw error("Corrupted file at pos "+pos+": chunk size = "+chunkLen);
        if (chunkLen==4) {
          System.out.print("....");
          pos+=4;
          continue;
        }
        // Skips the 8-byte checksum field.
        io.skipBytes(8);
        int status=io.read() & 0xff;
        path=chunkLen>13 ? readWord() : null;
        if (path==null || path.isEmpty()) {
          System.out.print("....");
          for (int i=5; i<chunkLen; i+=32) {
            int l=Math.min(32,chunkLen-i);
            System.out.write(SPACES,0,l);
          }
        } else {
          System.out.print("%%%%%%%%");
          switch (status) {
            case STATUS_NORMAL:
              System.out.print(' ');
              break;
            case STATUS_CREATE:
              System.out.print('+');
              break;
            case STATUS_DELETE:
              System.out.print('-');
              break;
            default:
              System.out.print('?');
              break;
          }
          System.out.print("data");
          System.out.print(":"+path);
          int skip=path.length()+5+9;
          for (int i=skip; i<chunkLen; i+=32) {
            int l=Math.min(32,chunkLen-i);
            System.out.write(STARS,0,l);
          }
        }
        pos+=chunkLen;
        while (pos%4!=0) {
          System.out.print('>');
          pos++;
        }
      }
    } catch (EOFException eof) {
    } catch (Exception e) {
      e.printStackTrace();
    }
    System.out.println();
  }

  /**
   * {@inheritDoc}
   * <p>The <code>sync</code> method of <tt>FlatFileSystem</tt> forces the underlying file to disk
   * when <code>syncFileSystem</code> is true.
   *
   * @param syncFileSystem whether the underlying file must be synchronized.
   * @throws IOException if an IO error happened.
   */
  @Override
  public void sync(boolean syncFileSystem) throws IOException {
    if (syncFileSystem)
      sync();
  }

  @Override
  public void sync() throws IOException {
    // Forces file content and metadata to the device through the descriptor; it takes no instance
    // lock.
    io.getFD().sync();
  }

  @Override
  public void copyTo(File dest,boolean bufferize) throws IOException {
    if (dest.equals(this.file))
      throw error("Cannot copy file into itself.");

    Files.createEnclosingDir(dest);
    try (FileOutputStream out=new FileOutputStream(dest)) {
      // A single-array copy is used only when the logical length fits MAX_ARRAY_LENGTH; otherwise
      // the file is streamed.
      if (bufferize) {
        if (length>MAX_ARRAY_LENGTH) {
          log.info("The FlatFileSystem file is bigger than 2GB, use synchronous copy for: %s -> %s",file,dest);
          syncCopy(out);
        } else bufferedCopy(out);
      } else syncCopy(out);
    }
  }

  private void bufferedCopy(FileOutputStream out) throws IOException {
    out.write(getRawCopy());
  }

  /**
   * Reads bytes 0 to length, header included, under the lock so no store moves the file pointer
   * mid-read.
   */
  public final byte[] getRawCopy() throws IOException {
    synchronized (this) {
      if (length>MAX_ARRAY_LENGTH)
        throw new IOException("The file size (" +length+ ") is too big to be read at once.");

      byte[] data=new byte[(int) length];
      io.seek(0);
      io.readFully(data,0,(int) length);
      return data;
    }
  }

  /**
   * Streams from offset 0 in 64 KiB blocks until length bytes are written or a read returns
   * nothing.
   */
  private synchronized void syncCopy(FileOutputStream out) throws IOException {
    byte[] data=new byte[1<<16];
    int len;
    io.seek(0);
    for (int pos=0; pos<length; ) {
      len=io.read(data,0,data.length);
      if (len<=0)
        break;
      out.write(data,0,len);
      pos+=len;
    }
  }

  @Override
  public void dispose() throws Exception {
    close();
  }

  @Override
  public synchronized void close() throws IOException {
    if (log.isDebugEnabled())
      log.debug("Closing "+this);
    // The lock is released before its channel closes and set to null, so a second close doesn't
    // release it again; closed makes delete, store and clear throw.
    if (lock!=null) {
      log.debug("unlocking "+this);
      lock.release();
      lock=null;
    }
    closed=true;
    io.close();
  }

  /**
   * Closes the flat filesystem and deletes the associated file.
   *
   * @throws IOException If {@link #isReadOnly()} is true
   */
  @Override
  public synchronized void destroy() throws IOException {
    // Checked before closing, so a read-only instance stays open. A file that can't be deleted is
    // only logged.
    if (readOnly)
      throw error("FlatFileSystem is read-only.");
    destroyed=true;
    close();
    if (file.exists() && !file.delete()) {
      log.warn("Could not delete "+file);
    }
  }

  @Override
  public boolean isDestroyed() {
    return destroyed;
  }

  @Override
  public boolean isClosed() {
    return closed;
  }

  /**
   * {@inheritDoc}
   *
   * @return true if no committed entry is stored, false otherwise.
   */
  @Override
  public boolean isEmpty() {
    // Ignores entries created in an open transaction, unlike contains, list and cat.
    return map.isEmpty();
  }

  @Override
  public synchronized boolean contains(String path) {
    return map.containsKey(path) || (inTransaction && created.containsKey(path));
  }

  @Override
  public synchronized String[] list() {
    if (!inTransaction)
      return map.keySet().toArray(new String[0]);
    HashSet<String> set=new HashSet<>();
    set.addAll(map.keySet());
    set.addAll(created.keySet());
    return set.toArray(new String[0]);
  }

  @Override
  public synchronized byte[] cat(String path) throws IOException {
    Entry en=map.get(path);
    if (en==null && inTransaction)
      en=created.get(path);
    if (en==null)
      throw error("Path "+path+" not found.");
    io.seek(en.start);
    int l=readInt();
    long sum=readCRC();
    if (log.isDebugEnabled())
      log.debug("Read checksum "+sum);
    int skip=path.length()+2;
    io.skipBytes(skip);
    l-=skip+12;
    byte buf[]=new byte[l];
    io.readFully(buf);
    if (checkLevel>0) {
      crc.reset();
      crc.update(buf,0,l);
      if (log.isDebugEnabled())
        log.debug("Computed checksum "+crc.getValue());
      if (crc.getValue()!=sum)
        throw error("Checksum error at 0x"+Long.toHexString(en.start));
    }
    return buf;
  }

  @Override
  public String getString(String key) throws IOException {
    return new String(cat(key),StandardCharsets.UTF_8);
  }

  /**
   * Same size arithmetic as cat, read from the chunk header without loading the data.
   */
  public synchronized int getSize(String path) throws IOException {
    Entry en=map.get(path);
    if (en==null && inTransaction)
      en=created.get(path);
    if (en==null)
      throw new FileNotFoundException("Path "+path+" not found in "+file.getAbsolutePath());
    io.seek(en.start);
    int l=readInt();
    int skip=path.length()+5;
    l-=skip+9;
    return l;
  }

  @Override
  public synchronized void delete(String path) throws IOException {
    checkNotClosed();
    if (path==null)
      throw new NullPointerException("Null path not allowed.");
    // An entry already deleted in this transaction is out of map, so deleting it again reports not
    // found.
    Entry en=map.get(path);
    if (en==null) {
      if (inTransaction) {
        en=created.get(path);
        if (en!=null)
          throw error("Cannot delete new (in transaction) item");
      }
      throw new FileNotFoundException("Path "+path+" not found in "+file.getAbsolutePath());
    }
    // Checked after the lookup, so a missing path on a read-only instance gives
    // FileNotFoundException.
    if (readOnly)
      throw error("FlatFileSystem is read-only.");

    if (log.isDebugEnabled())
      log.debug("delete "+path+" inTransaction = "+inTransaction);
    map.remove(path);
    if (!inTransaction)
      delete(en);
    else {
      // Inside a transaction the chunk is only marked DELETE at its status byte; its space is
      // freed on commit, or it is restored on rollback.
      deleted.put(path,en);
      io.seek(en.start+12);
      io.write(STATUS_DELETE);
    }
  }

  /**
   * Zeroes the checksum, status and path length, so later scans read the chunk as free, and writes
   * at most 14 bytes. Example: start 16, length 27 gives pad 3; 27 is written, and FreeList gets
   * length 28.
   */
  private synchronized void delete(Entry en) throws IOException {
    if (log.isDebugEnabled())
      log.debug("delete "+en);
    Arrays.fill(BUF,4,14,(byte) 0);
    long next=en.start+en.length;
    int pad=(int) (next % 4);
    int len=(int) (next-en.start);
    if (pad>0) {
      next+=4-pad;
      en.length+=4-pad;
    }
    BAIO.writeInt(len,BUF,0);
    io.seek(en.start);
    io.write(BUF,0,Math.min(len,14));
    if (inBuildIndex)
      freeList.addFreeArea(en.start,en.length,true,null);
    else
      freeList.addFreeArea(en.start,en.length,false,en);
  }

  @Override
  public synchronized void store(String path,byte[] buf) throws IOException {
    store(path,buf,0,buf.length);
  }

  @Override
  public synchronized void clear() throws IOException {
    if (log.isDebugEnabled())
      log.debug("Clearing "+this);
    if (inTransaction)
      throw new IllegalStateException("clear() called while in transaction");
    checkNotClosed();
    created.clear();
    deleted.clear();
    freeList.clear();
    map.clear();
    length=HEADER_LENGTH;
    io.setLength(length);
  }

  @Override
  public void store(String path,byte[] data,int off,int len) throws IOException {
    if (len<=WB_MAX_SIZE) {
      long tm=System.currentTimeMillis();
      store0(path,data,off,len);
      tm=System.currentTimeMillis()-tm;
      if (tm>WB_MAX_TIME)
        log.warn("Written %d bytes in %d>%dms: path='%s' in file='%s'",len,tm,WB_MAX_TIME,path,file);
    } else
      store0(path,data,off,len);
  }

  private synchronized void store0(String path,byte[] data,int off,int len) throws IOException {

    checkNotClosed();
    if (path==null)
      throw new NullPointerException("Null path not allowed.");
    if (data==null)
      throw new NullPointerException("Null buffer not allowed.");

    int pathLength=path.length();
    // The path length byte caps paths at 254, since 255 reads back as null and 0 as an empty path,
    // both taken as free areas.
    if (pathLength>254)
      throw new IllegalArgumentException("Path too long (>254).");
    if (pathLength==0)
      throw new IllegalArgumentException("Invalid path");

    if (readOnly)
      throw error("FlatFileSystem is read-only.");

    if (log.isDebugEnabled())
      log.debug("store(\""+path+"\", "+len+") total length = "+length+" inTransaction = "+inTransaction);

    // A second store to the same path in one transaction is rejected, because created holds one
    // entry per path.
    if (inTransaction) {
      if (created.containsKey(path))
        throw error("Cannot store twice in same path during one transaction");
    }

    Entry dest,en;
    // Chunk size is 4 (length) + 8 (checksum) + 1 (status) + 1 (path length) + path + data; path
    // "a/b" with 10 data bytes gives 27, padded to 28.
    int total=4+pathLength+1+len;
    total+=9;
    int padded=total;
    while (padded%4!=0) padded++;

    en=map.get(path);
    dest=null;
    // Outside a transaction an entry whose padded size is unchanged is rewritten in place.
    // Otherwise the old chunk is freed now, or, in a transaction, marked deleted until commit.
    if (en!=null) {
      int oldPad=en.length;
      while (oldPad%4!=0) oldPad++;
      if (oldPad==padded && !inTransaction) {
        dest=en;
        dest.length=total;
      } else if (inTransaction)
        delete(path);
      else
        delete(en);
    }
    if (dest==null) {
      // Takes a free area from FreeList for total bytes, or null when none is given.
      dest=freeList.popFreeArea(total);
      if (dest!=null) {
        if (checkLevel>=2 && (dest.length%4!=0))
          throw error("Free entry length % 4 != 0");
        dest.path=path;
        if (inTransaction) {
          io.seek(dest.start+12);
          io.write(STATUS_CREATE);
        }
        // Space beyond the padded size is split off as its own free chunk starting at dest.start +
        // padded.
        if (dest.length>padded) {
          Entry free=new Entry(null,dest.start+padded,(dest.length-padded));
          delete(free);
        }
        dest.length=total;
      }
    }
    boolean atEnd;
    // With no slot found, the chunk is appended at the logical end, and length is advanced and
    // rounded up to 4.
    if (dest==null) {
      atEnd=true;
      dest=new Entry(path,length,total);
      length+=total;
      while (length%4!=0) length++;
    } else atEnd=false;
    if (inTransaction) {
      created.put(path,dest);
    } else map.put(path,dest);
    io.seek(dest.start);
    writeInt(total);
    crc.reset();
    crc.update(data,off,len);
    if (log.isDebugEnabled())
      log.debug("Writing checksum "+crc.getValue());
    writeCRC(crc.getValue());
    if (inTransaction)
      io.write(STATUS_CREATE);
    else
      io.write(STATUS_NORMAL);
    IO.writeWord(io,path);
    io.write(data,off,len);
    // Only appended chunks are zero-padded, so the file grows to the rounded length; reused slots
    // keep their old padding bytes.
    if (atEnd && total<padded)
      io.write(ZERO,0,padded-total);
    if (checkLevel>=1) {
      // The file must end exactly at length, and the written chunk must lie inside it.
      if (io.length()!=length)
        throw error("Invariant violated: file length ("+io.length()+") != length ("+length+")");
      if ((dest.start+dest.length)>length)
        throw error("Invariant violated: "+dest+" beyond "+length);
    }
    if (log.isDebugEnabled())
      log.debug("store end: "+map.size()+" elements, total length = "+length);

    if (checkLevel>=4) {
      // From checkLevel 4, the entry is read back through cat and compared byte by byte with the
      // input.
      byte check[]=cat(path);
      if (check.length!=len)
        throw error("Post-condition violated: stored length != buffer length");
      for (int i=0; i<len; i++) {
        if (data[off+i]!=check[i])
          throw error("Post-condition violated: write error at index "+i);
      }
    }
  }

  private void checkNotClosed() {
    if (closed)
      throw new IllegalStateException("FFS "+file.getAbsolutePath()+" has been closed.");
  }

  /**
   * Settles one pending chunk: a create becomes a normal entry in map, and a delete turns its
   * chunk into free space.
   */
  private void commitEntry(Entry en,int status) throws IOException {
    boolean debug=log.isDebugEnabled();
    switch (status) {
      case STATUS_CREATE:
        if (debug) log.debug("Committing create "+en);
        io.seek(en.start+12);
        io.write(STATUS_NORMAL);
        map.put(en.path,en);
        break;
      case STATUS_DELETE:
        if (debug) log.debug("Committing delete "+en);
        delete(en);
        break;
      default:
        throw error("Unexpected transaction state: "+Integer.toHexString(status));
    }
  }

  private void rollbackEntry(Entry en,int status) throws IOException {
    boolean debug=log.isDebugEnabled();
    switch(status) {
      case STATUS_CREATE:
        if (debug) log.debug("Rolling back create "+en);
        //only unmap the path if it still points to this entry
        if (map.get(en.path)==en)
          map.remove(en.path);
        delete(en);
        break;
      case STATUS_DELETE:
        if (debug) log.debug("Rolling back delete "+en);
        io.seek(en.start+12);
        io.write(STATUS_NORMAL);
        map.put(en.path,en);
        break;
      default:
        throw error("Unexpected transaction state: "+Integer.toHexString(status));
    }
  }

  @Override
  public synchronized void beginTransaction() throws IOException {
    if (inTransaction)
      throw error("Transaction already in progress");
    inTransaction=true;
    io.seek(INDEX_COMMIT_FLAG);
    io.write(FLAG_NOT_COMMITTED);
  }

  @Override
  public synchronized void commit() throws IOException {
    if (!inTransaction)
      throw error("No transaction in progress");
    // The flag is set before any entry is settled, so if the process stops mid-loop, the next
    // buildIndex finishes the commit. Deletes are applied before creates, and the flag is cleared
    // once both are done.
    io.seek(INDEX_COMMIT_FLAG);
    io.write(FLAG_COMMITTED);
    for (Entry en : deleted.values())
      commitEntry(en,STATUS_DELETE);
    for (Entry en : created.values())
      commitEntry(en,STATUS_CREATE);
    io.seek(INDEX_COMMIT_FLAG);
    io.write(FLAG_NOT_COMMITTED);
    inTransaction=false;
    deleted.clear();
    created.clear();
  }

  @Override
  public synchronized void rollback() throws IOException {
    if (!inTransaction)
      throw error("No transaction in progress");
    // The flag stays cleared from beginTransaction, so a reopen after a stop here rolls back
    // whatever remains.
    for (Entry en : deleted.values())
      rollbackEntry(en,STATUS_DELETE);
    for (Entry en : created.values())
      rollbackEntry(en,STATUS_CREATE);
    inTransaction=false;
    deleted.clear();
    created.clear();
  }

  /**
   * Ignores the first 4 of the 8 checksum bytes, which writeCRC always zeroes, and reads the last
   * 4 as an unsigned 32-bit value; the long cast keeps values of 2^31 and above positive.
   */
  private long readCRC() throws IOException {
    io.readFully(BUF,0,8);
    return ((long) (BUF[4] & 0xff)<<24)+((BUF[5] & 0xff)<<16)+((BUF[6] & 0xff)<<8)+(BUF[7] & 0xff);
  }

  private void writeCRC(long v) throws IOException {
    BUF[0]=0;
    BUF[1]=0;
    BUF[2]=0;
    BUF[3]=0;
    BUF[4]=(byte) (v>>>24);
    BUF[5]=(byte) (v>>>16);
    BUF[6]=(byte) (v>>>8);
    BUF[7]=(byte) v;
    io.write(BUF,0,8);
  }

  /**
   * Big-endian 4-byte int; a top byte of 0x80 or more yields a negative value.
   */
  private int readInt() throws IOException {
    io.readFully(BUF,0,4);
    return ((BUF[0] & 0xff)<<24)+((BUF[1] & 0xff)<<16)+((BUF[2] & 0xff)<<8)+(BUF[3] & 0xff);
  }

  private void writeInt(int v) throws IOException {
    BUF[0]=(byte) (v>>>24);
    BUF[1]=(byte) (v>>>16);
    BUF[2]=(byte) (v>>>8);
    BUF[3]=(byte) v;
    io.write(BUF,0,4);
  }

  /**
   * A read at end of file returns −1, which the mask turns into 255 and so null. Each path byte is
   * cast straight to a char.
   */
  private String readWord() throws IOException {
    int l=io.read() & 0xff,
            count,i,pos,len;
    if (l==255) return null;
    if (l==0) return "";
    pos=0;
    len=l;
    while (len>0) {
      count=io.read(BUF,pos,len);
      if (count<0) throw new java.io.EOFException();
      for (i=0; i<count; i++)
        CHAR_BUF[pos]=(char) BUF[pos++];
      len-=count;
    }
    return new String(CHAR_BUF,0,l);
  }

  public synchronized void dumpInfo() {
    // The entry count adds created entries to map, while deleted ones are already out of map.
    log.info("Flat filesystem "+file+": "+
            (map.size()+created.size())+" entries ("+created.size()+" new, "+deleted.size()+" deleted), "+
            freeList.size()+" free entries"+
            ", tran = "+inTransaction);
    freeList.dumpInfo();
  }

  long getLength() {
    return length;
  }

  @Override
  public File getFile() {
    return file;
  }

  public static void main(String[] args) throws Exception {
    // Opens the file writable, so the scan may settle pending chunks and truncate it before the
    // layout is printed.
    try (FlatFileSystem ffs=new FlatFileSystem(args[0])) {
      ffs.dump();
    }
  }

  @Override
  protected void finalize() throws Throwable {
    // Closes the file and releases the lock if the instance is collected while still open.
    close();
  }

  @Override
  public String toString() {
    return "FFS@"+hashCode()+" ["+file+"]";
  }

  @Override
  public boolean isReadOnly() {
    return readOnly;
  }

  @Override
  public void snap() {
    //nothing to do
  }
}
