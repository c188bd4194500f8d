package com.dorsavia.util.ffs;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Implements free list
 */

final class FreeList {

  private static final Log log = Logging.get( FreeList.class );

  /**
   * Position-ordered view of the free areas. freeListSize holds the same Entry objects ordered by
   * length, and both lists must always have equal sizes.
   */
  private final ArrayList<Entry> freeListPos = new ArrayList<>();
  private final Comparator< Entry> posComparator = new Comparator< Entry>() {
    @Override
    public int compare( Entry e1, Entry e2 ) {

      // Reduces the long difference of the starts to -1, 0 or 1 before the int cast, so distant
      // starts cannot overflow. For example, 10 against 4000000000 gives -1.
      return e1.start == e2.start ? 0 : (int) ( ( e1.start - e2.start ) /
        Math.abs( e1.start - e2.start ) );
    }
  };
  private final ArrayList<Entry> freeListSize = new ArrayList<>();
  private static final Comparator< Entry> sizeComparator = new Comparator< Entry>() {
    @Override
    public int compare( Entry e1, Entry e2 ) {

      // Equal lengths are ordered by start, so distinct entries never compare equal and
      // binarySearch finds the exact entry.
      int res = e1.length - e2.length;

      if ( res == 0 )
        return e1.start == e2.start ? 0 : (int) ( ( e1.start - e2.start ) /
          Math.abs( e1.start - e2.start ) );
      else
        return res;
    }
  };

  private final FlatFileSystem fs;

  
  public FreeList( FlatFileSystem fs ) {

    this.fs = fs;
  }

  /**
   * @return the last of the freelist or null if it is empty
   */
  public Entry getLastEntry() {

    int size = freeListPos.size();

    if ( size > 0 )
      return freeListPos.get( size - 1 );
    else
      return null;
  }

  /**
   * Reserves a free area at least "size" bytes long.
   *
   * @return  the reserved free area, or null if none is large enough
   **/
  public Entry popFreeArea( int size ) {

    if ( freeListSize.size() == 0 )
      return null;

    // The lowest-positioned area is taken if it is large enough. Otherwise the size order yields
    // the smallest area that fits.
    Entry first = freeListPos.get( 0 );

    if ( first.length >= size ) {
      freeListPos.remove( 0 );
      freeListSize.remove( first );
      return first;
    }

    Entry found = null;
    Iterator< Entry> i = freeListSize.iterator();
    int index;

    while ( i.hasNext() ) {
      Entry e = i.next();
      if ( e.length >= size ) {
        i.remove();
        found = e;
        break;
      }
    }

    if ( found != null ) {
      // Relies on found being present in freeListPos, since both lists hold the same entries.
      index = Collections.binarySearch( freeListPos, found, posComparator );
      freeListPos.remove( index );
    }
    else
      return null;

    return found;
  }

  /**
   * Adds a new writable area to the list of free areas, at a specific position.
   * The amount of checking depends on the check level of the FFS:
   * <ul>
   *  <li> 0: no consistency check
   *  <li> 1: preconditions on the arguments, and the invariant after add
   *  <li> 2: length is a multiple of 4, and freelists are consistently sorted
   *  <li> 3: no two consecutive entries in the freelist by position are left
   *  unmelted, e.g. entries ((12,5),(17,6)) should have been melted to
   *  entry (12, 11)
   * </ul>
   *
   * @param pos the position to be freed
   * @param len the size of the entry to be freed
   * @param end whether this is the last free area
   * @param free the area to be freed, if not located at the end (in particular,
   * only areas which point to the end of the freepile can be <code>null</code>)
   * @throws IOException if an error occurred
   */
  public void addFreeArea( long pos, int len, boolean end, final Entry free )
    throws IOException {

    // -2 means undecided and is rejected below, -1 means merged into an existing entry, and 0 or
    // more is the insertion index in freeListPos.
    int index = -2;

    if ( fs.checkLevel >= 1 ) {
      if ( end && free != null )
        throw new RuntimeException(
          "precondition violated: end == true && free != null" );
      if ( !end && free == null )
        throw new RuntimeException(
          "precondition violated: end == false && free == null" );

      if ( free != null
        && ( free.start != pos || free.length != len ) )
        throw new RuntimeException( "consistency check failed for free entry "
          + free );

      if ( fs.checkLevel >= 2 && len % 4 != 0 )
        throw new RuntimeException(
          "precondition violated: length not a multiple of 4" );

      if ( !end && pos + len > fs.getLength() )
        throw new RuntimeException( "Invariant violated: "
          + "free entry size ("
          + ( pos + len ) + ")> total length (" + fs.getLength() + ")" );
    }
    if ( fs.checkLevel >= 2 )
      checkFreeListOrder();
    if ( end ) {
      if ( freeListPos.isEmpty() )
        index = 0; // immediately insert space at beginning
      else {
        Entry en = freeListPos.get( freeListPos.size() - 1 );
        // A gap of under 4 bytes counts as adjacent, so the new area is merged into the last
        // entry.
        if ( pos - en.start - en.length < 4 ) {
          // The size index must be found before the length changes, because length is the sort
          // key.
          int i = Collections.binarySearch( freeListSize, en, sizeComparator );

          long l;
          // Rounds the end of the last entry up to a multiple of 4, then adds len. For example,
          // start 100 and length 10 give end 110, rounded to 112; with len 8 the new length is 20.
          for ( l = en.start + en.length; l % 4 != 0; l++ )
            ;
          l += len;
          {
            en.length = (int) ( l - en.start );
            index = -1;
            // re-insert to the size place
            freeListSize.remove( i );
            // The entry was removed, so the search is negative and -result-1 is its new sorted
            // slot.
            i = -Collections.binarySearch( freeListSize, en, sizeComparator )
              - 1;
            freeListSize.add( i, en );
          }
        }
        else
          index = freeListPos.size();
      }
    }
    else {
      if ( log.isDebugEnabled() )
        log.debug( "add free entry " + free );

      // A free area must not already be listed; a negative result encodes the insertion point.
      int i = Collections.binarySearch( freeListPos, free, posComparator );
      if ( i >= 0 )
        throw new RuntimeException( "Inconsistency: entry already in list." );
      i = -i - 1;

      boolean appended = false;
      int nbFree = freeListPos.size();
      Entry prev = i > 0 ? freeListPos.get( i - 1 ) : null, next =
        i < nbFree ? freeListPos.get( i ) : null;
      // first see if we should stick free areas together
      if ( prev != null && pos - prev.start - prev.length < 4 ) {
        if ( log.isDebugEnabled() )
          log.debug( "appending entry to prev " + prev );
        appended = true;
        // Looked up before prev's length changes, for the same sort-key reason.
        int ind = Collections.binarySearch( freeListSize, prev, sizeComparator );
        prev.length = (int) ( pos + len - prev.start );

        freeListSize.remove( ind );
        ind = -Collections.binarySearch( freeListSize, prev, sizeComparator )
          - 1;
        freeListSize.add( ind, prev );

        // pos and len now describe the merged area, so the test against next uses it.
        pos = prev.start;
        len = prev.length;
        index = -1;

        if ( log.isDebugEnabled() )
          log.debug( "now prev = " + prev );
      }

      if ( next != null && next.start - pos - len < 4 ) {
        if ( appended ) { // if last entry was also appended, make sure to
          // get rid of it
          if ( log.isDebugEnabled() )
            log.debug( "sticking " + prev + ", current and "
              + next + " together" );

          // When merging on both sides, prev is dropped from both lists and next grows back to
          // cover it.
          Entry removed = freeListPos.remove( i - 1 );

          if ( log.isDebugEnabled() )
            log.debug( "removed entry " + removed );

          int pi = Collections.binarySearch(
            freeListSize, prev, sizeComparator );

          if ( fs.checkLevel >= 2 )
            checkFreeListOrder();
          if ( pi < 0 ) {
            log.warn( "Inconsistency: " + prev + " not found in "
              + freeListSize );
            throw new RuntimeException( "Couldn't remove entry "
              + prev + " from freelist" );
          }
          freeListSize.remove( pi );
        }
        else if ( log.isDebugEnabled() )
          log.debug( "sticking to next free area" );
        appended = true;
        int ind = Collections.binarySearch( freeListSize, next, sizeComparator );

        // next grows backwards to pos. For example, pos 100 with next at start 120 and length 30
        // gives start 100 and length 50.
        next.length = (int) ( next.length + ( next.start - pos ) );
        next.start = pos;

        freeListSize.remove( ind );
        ind = Collections.binarySearch( freeListSize, next, sizeComparator );
        ind = -ind - 1;
        freeListSize.add( ind, next );

        index = -1;
      }
      // No merge happened, so a new entry goes at the position found earlier.
      if ( !appended )
        index = i;
    }

    if ( index == -2 )
      throw new RuntimeException( "Undefined index for insertion" );
    if ( fs.checkLevel >= 3 )
      checkFreeListOrder();

    if ( index >= 0 ) {
      Entry en = new Entry( null, pos, len );
      if ( log.isDebugEnabled() )
        log.debug( "adding new free entry " + en );
      freeListPos.add( index, en );
      int pi = -1 - Collections.binarySearch( freeListSize, en, sizeComparator );
      freeListSize.add( pi, en );
    }
    if ( fs.checkLevel >= 2 )
      checkFreeListOrder();
    if ( fs.checkLevel >= 1 && pos + len > fs.getLength() )
      throw new RuntimeException( "Invariant violated: "
        + pos + " + " + len + " beyond " + fs.getLength() );
    if ( fs.checkLevel >= 1
      && freeListSize.size() != freeListPos.size() )
      throw new RuntimeException( "Invariant error: freelist sizes differ" );

    // Only freeing can leave a trailing free area worth truncating.
    if ( !end ) // truncate only when freeing, since adding always done at
    // end
      fs.checkTruncate();
  }

  /**
   * Level 2 checks strictly increasing starts and non-decreasing lengths; level 3 also rejects
   * exactly touching areas.
   */
  private void checkFreeListOrder() {

    if ( fs.checkLevel >= 2 ) {
      Iterator< Entry> i = freeListPos.iterator();
      Entry cur = null;
      while ( i.hasNext() ) {
        Entry e = i.next();

        if ( cur != null ) {
          if ( cur.start >= e.start )
            throw new RuntimeException(
              "Invariant error: freelist/pos order incorrect: "
              + freeListPos );
          if ( fs.checkLevel >= 3 && cur.start + cur.length == e.start )
            throw new RuntimeException(
              "Invariant error: consecutive areas not melted: "
              + cur + " and " + e );
        }
        cur = e;
      }
    }

    if ( fs.checkLevel >= 2 ) {
      Iterator< Entry> i = freeListSize.iterator();
      Entry cur = null;
      while ( i.hasNext() ) {
        Entry e = i.next();
        if ( cur != null ) {
          if ( cur.length > e.length )
            throw new RuntimeException(
              "Invariant error: freelist/size order incorrect: "
              + freeListSize );
        }
        cur = e;
      }
    }
  }

  public int size() {
    return freeListPos.size();
  }

  /**
   * Throws if e is not listed; otherwise removes it from both lists so their sizes stay equal.
   */
  public void remove( Entry e ) {

    int i = Collections.binarySearch( freeListPos, e, posComparator );
    if ( i >= 0 ) {
      freeListPos.remove( i );
      i = Collections.binarySearch( freeListSize, e, sizeComparator );
      freeListSize.remove( i );
    }
    else
      throw new RuntimeException( "Entry not found." );
  }

  public void dumpInfo() {

    log.info( "  BY  POS: " + freeListPos );
    log.info( "  BY SIZE: " + freeListSize );
  }

  /**
   * Both lists are cleared together to keep them in step.
   */
  void clear() {

    freeListPos.clear();
    freeListSize.clear();
  }
}
