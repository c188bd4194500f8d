package com.dorsavia.util.prof;

import com.dorsavia.io.BAIO;
import com.dorsavia.io.BASerializer;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ArrayUtils;
import com.dorsavia.util.Compare;
import com.dorsavia.util.prof.fmt.EmptyFormatter;
import com.dorsavia.util.prof.logger.DetailedLoggerBoth;
import com.dorsavia.util.prof.logger.LatencyLogger;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

// base performance logging class - stores the timestamps and data for current transaction.
public class TimeInfo implements Cloneable {

  private static final Log log = Logging.get(TimeInfo.class);
  @Deprecated
  private static final LatencyLogger LOG = new DetailedLoggerBoth("",System.getProperties(),new EmptyFormatter());

  /**
   * Slots fill from index 0 upward. Entries at or beyond getCount() stay null until written.
   */
  private Timestamp info[];
  /**
   * Counts reserved slots. It is read as the timestamp count and as a parent's fork index.
   */
  private AtomicInteger idx = new AtomicInteger();
  protected final boolean intermediaryTimes;
  private Object context;
  protected final int precision;
  private long id;
  private Object initiator;

  /** For profiling - the {@link Profiler} of this TimeInfo */
  private final Profiler prof;
  /**
   * Previous TimeInfo from which chaining was done.
   *
   * @see #getParent()
   * @see #getChainRoot()
   */
  private final TimeInfo parent;
  /**
   * Timestamp count of the parent when this instance was created, -1 without parent.
   */
  private final int forkIndex;

  /** Handlers used by profilers. */
  TimeInfoHandler[] handlers;
  /** Category set by the profiler in use. */
  String category;

  /**
   * Create a TimeInfo.
   *
   * @param context associated entity
   * @param capacity starting capacity
   */
  public TimeInfo(Object context, int capacity) {
    this(null, context, null, capacity, true, 2);
  }

  /**
   * Create a TimeInfo.
   *
   * @param prof the profiler
   * @param context associated entity
   * @param initiator entity which initiated {@link #context}
   * @param capacity size of the array used to store {@link Timestamp}.
   * @param intermediaryTimes if true intermediary times are stored.
   * @param precision
   *          0 = milliseconds only; 1 = nanoseconds only; 2 = both
   */
  TimeInfo(Profiler prof, Object context, Object initiator, int capacity,
      boolean intermediaryTimes, int precision) {
    this(0, prof, context, initiator, capacity, intermediaryTimes, precision,
        null);
  }

  /**
   * Create a TimeInfo.
   *
   * @param id the id
   * @param prof the profiler
   * @param context associated entity
   * @param initiator entity which initiated {@link #context}
   * @param capacity size of the array used to store {@link Timestamp}.
   * @param intermediaryTimes if true intermediary times are stored.
   * @param precision
   *          0 = milliseconds only; 1 = nanoseconds only; 2 = both
   * @param parent
   *          previous TimeInfo from which chaining was done.
   */
  public TimeInfo(long id, Profiler prof, Object context, Object initiator,
      int capacity, boolean intermediaryTimes, int precision, TimeInfo parent) {
    this.id = id;
    this.prof = prof;
    this.context = context;
    this.initiator = initiator;
    this.intermediaryTimes = intermediaryTimes;
    this.precision = precision;
    info = new Timestamp[capacity];
    this.parent = parent;
    if (parent != null) {
      // Records how many timestamps the parent had at creation. getChainLast uses it to pick the
      // parent's last timestamp before the fork, at index forkIndex - 1.
      forkIndex = parent.idx.get();
    } else {
      forkIndex = -1;
    }
  }

  /** Used by {@link #readFrom(byte[], int[])} */
  private TimeInfo(int precision, Timestamp[] arr) {
    this.precision = precision;
    this.intermediaryTimes = true;
    this.info = arr;
    this.id = 0;
    this.prof = null;
    this.parent = null;
    this.forkIndex = -1;
    // A deserialized instance is full: its count equals the array length.
    idx.set(arr.length);
  }

  /** Creates a TimeInfo without context and a capacity of 10. */
  public TimeInfo() {
    this(null, 10);
  }

  /* Core TimeInfo methods */

  /**
   * Create a TimeInfo without using Profiler.
   * In case of profiling use the Profiler.
   */
  protected TimeInfo(long id, Object context, Object initiator, int capacity,
      boolean intermediaryTimes, int precision) {
    this.id = id;
    this.context = context;
    this.initiator = initiator;
    info = new Timestamp[capacity];
    this.intermediaryTimes = intermediaryTimes;
    this.precision = precision;
    prof = null;
    parent = null;
    forkIndex = -1;
  }

  @Override
  public TimeInfo clone() {
    try {
      TimeInfo o = (TimeInfo) super.clone();
      // The copy gets its own counter and array, so adding to the copy never changes the original.
      // The Timestamp objects are shared, but their fields are final.
      o.idx = new AtomicInteger(idx.get());
      o.info = info.clone();
      return o;
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Adds a timestamp - even if intermediary times are disabled. */
  public void addTimestampForce(CheckPoint checkpoint) {
    addTimestamp(createTimestamp(checkpoint));
  }

  /** Creates a timestamp with given checkpoint */
  public final Timestamp createTimestamp(CheckPoint checkpoint) {
    // Precision 1 leaves millis at 0, precision 0 leaves nanos at 0, and precision 2 reads both
    // clocks.
    return new Timestamp(checkpoint,
        precision != 1 ? System.currentTimeMillis() : 0,
        precision >= 1 ? System.nanoTime() : 0);
  }

  /**
   * Adds a timestamp to the profile. Without intermediary times only the
   * first timestamp is stored.
   *
   * @param checkpoint checkpoint.
   * @see #addTimestampForce(CheckPoint)
   */
  public void addTimestamp(CheckPoint checkpoint) {
    // Without intermediary times, only the very first timestamp is recorded and later calls are
    // ignored.
    if (intermediaryTimes || idx.get() == 0) {
      addTimestamp(createTimestamp(checkpoint));
    }
  }

  /** Adds a timestamp to the profile. */
  public void addTimestamp(CheckPoint checkpoint, long time, long nanos) {
    addTimestamp(new Timestamp(checkpoint, time, nanos));
  }

  /** Adds a timestamp to the profile. */
  public synchronized void addTimestamp(Timestamp ts) {
    if (ts != null) {
      // the slot is reserved atomically; the array grows when it overflows
      int pos = idx.getAndIncrement();
      try {
        info[pos] = ts;
      } catch (IndexOutOfBoundsException e) {
        log.warn(
            "TimeInfo %s capacity (%d) exceeded while adding %s to %s.",
            context, info.length, ts, Arrays.toString(info));
        // Growth is 2n + 1, so capacity 10 becomes 21 and capacity 0 becomes 1. Doubling alone
        // would leave a zero-capacity array empty.
        info = ArrayUtils.copyOf(info, info.length * 2 + 1);
        info[pos] = ts;
        // The overflowing position is passed as the old capacity.
        onCapacityIncrease(pos);
      }
    }
  }

  /**
   * Called by {@link #addTimestamp(Timestamp)} after the timestamp array has
   * been increased. Doubles the profiler capacity when it was reached.
   *
   * @param oldCapacity original capacity
   */
  protected void onCapacityIncrease(int oldCapacity) {
    // The profiler's capacity doubles only when the overflow reached it.
    if (prof != null && oldCapacity >= prof.getCapacity()) {
      prof.doubleCapacity();
    }
  }

  public int getCount() {
    return idx.get();
  }

  /** Exports the array of timestamps */
  public Timestamp[] getArray() {
    return info;
  }

  /* Helper methods */

  public Object getContext() {
    return context;
  }

  /**
   * Log the TimeInfo with the default latency logger.
   *
   * @param log
   *          ignored
   * @see #toString()
   */
  @Deprecated
  public void log(Log log) {
      LOG.log(this);
  }

  public void setContext(Object context) {
    this.context = context;
  }

  /* Getter/Setters */

  public Timestamp getFirst() {
    // Returns null before any timestamp is added.
    return info.length > 0 ? info[0] : null;
  }

  public Timestamp getLast() {
    int i = idx.get();
    // Math.min keeps the index inside the array even if the count runs past its length.
    return i > 0 ? info[Math.min(i, info.length) - 1] : null;
  }

  /** Gets the id as int */
  @Deprecated
  public int getId() {
    // Keeps only the low 32 bits of the long id.
    return (int) id;
  }

  /** Sets the id. */
  @Deprecated
  public void setId(int id) {
    this.id = id;
  }

  public long getIdL() {
    return id;
  }

  public void setIdL(long id) {
    this.id = id;
  }

  /** Gets parent */
  public TimeInfo getParent() {
    return parent;
  }

  /**
   * Gets the parent timestamp count at fork.
   *
   * @see #forkIndex
   */
  public int getForkIndex() {
    return forkIndex;
  }

  /** Gets profiler */
  public Profiler getProfiler() {
    return prof;
  }

  /** Sets the initiator - the class which initiated the call */
  public void setInitiator(Object initiator) {
    this.initiator = initiator;
  }

  /** Gets the initiator - the class which initiated the call */
  public Object getInitiator() {
    return initiator;
  }

  /**
   * Return true if logging can be done using the provided initiator.
   */
  public boolean canLog(Object initiator) {
    // A null initiator lets any caller log. Otherwise the caller must be the same instance,
    // compared by identity.
    return this.initiator == null || this.initiator == initiator;
  }

  public boolean hasFullPrecision() {
    return this.precision >= 2;
  }

  /**
   * Write count, precision and timestamps to the buffer.
   *
   * @return number of bytes written
   */
  public int writeTo(byte[] buf, int pos) {
    int cur = pos;
    // Two bytes are left for the count, which is written after the loop. Layout: short count, byte
    // precision, then the timestamps.
    cur += 2;
    cur += BAIO.write8(precision, buf, cur);
    int count = 0;
    // Writing stops at the first null, so only the filled slots from index 0 are counted.
    for (Timestamp ts : info) {
      if (ts == null)
        break;
      cur += ts.writeTo(precision, buf, cur);
      count++;
    }
    BAIO.writeShort(count, buf, pos);
    return cur - pos;
  }

  /** Read this info from the buffer. */
  public static TimeInfo readFrom(byte[] buf, int[] pos) {
    // pos is a cursor advanced by each read, so the fields must be read in the order writeTo wrote
    // them.
    int count = BAIO.readShort(buf, pos);
    int precision = BAIO.read8(buf, pos);
    Timestamp[] arr = new Timestamp[count];
    for (int i = 0; i < count; i++) {
      arr[i] = Timestamp.readFrom(precision, buf, pos);
    }
    return new TimeInfo(precision, arr);
  }

  /** Serializer */
  public static class IO implements BASerializer<TimeInfo> {

    @Override
    public TimeInfo read(byte buf[], int offset[]) {
      return readFrom(buf, offset);
    }

    @Override
    public int write(byte buf[], int offset, TimeInfo ti) {
      if (ti == null) {
        int n = BAIO.writeShort(0,buf,offset);
        return n + BAIO.write8(0, buf, offset + n);
      } else
        return ti.writeTo(buf, offset);
    }

  }

  @Override
  public int hashCode() {
    // A constant hash stays consistent with equals, which compares mutable contents.
    return 0;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof TimeInfo))
      return false;
    if (obj == this)
      return true;
    TimeInfo o = (TimeInfo) obj;
    // Id, context and parent are ignored. Equality needs the same count and pairwise-equal
    // timestamps, and Timestamp.equals ignores the checkpoint.
    if (getCount() != o.getCount())
      return false;
    for (int i = o.getCount() - 1; i >= 0; --i)
      if (!Compare.equals(info[i], o.info[i]))
        return false;
    return true;
  }

  /** Like {@link #getParentIdL()} */
  @Deprecated
  public int getParentId() {
    return parent != null? parent.getId(): 0;
  }

  public long getParentIdL() {
    return parent != null? parent.getIdL(): 0;
  }

  /**
   * Gets the latency = diff of last and first timestamp.
   *
   * @return duration in nanosec, -1 if first/last not found.
   */
  public long getLatencyNanos() {
    Timestamp t1 = getFirst(), t2 = getLast();
    if (t1 != null && t2 != null)
      return t2.getNanos() - t1.getNanos();
    else
      return -1;
  }

  /** Gets last timestamp of chain */
  public Timestamp getChainLast() {
    Timestamp lastTimestamp = getLast();
    TimeInfo next = this.parent;
    int forkIdx = this.forkIndex;
    // Walks up the chain only while nothing has been found. A fork index of 0 means that parent
    // was empty at the fork, so the walk moves on to its own parent.
    for (; lastTimestamp == null && next != null; next = next.parent) {
      if (forkIdx > 0)
        lastTimestamp = next.info[forkIdx - 1];
      forkIdx = next.forkIndex;
    }
    return lastTimestamp;
  }

  /** Gets first timestamp of chain */
  public Timestamp getChainFirst() {
    Timestamp firstTimestamp = getFirst();
    TimeInfo next = this.parent;
    int forkIdx = this.forkIndex;
    // Keeps overwriting with each earlier ancestor's first timestamp. The result comes from the
    // most distant ancestor that had timestamps at its fork.
    for (; next != null; next = next.parent) {
      if (forkIdx > 0)
        firstTimestamp = next.getFirst();
      forkIdx = next.forkIndex;
    }
    return firstTimestamp;
  }

  /**
   * Get the chain root
   *
   * @see #parent
   */
  public TimeInfo getChainRoot() {
    TimeInfo root = this;
    for (; root.parent != null; root = root.parent);
    return root;
  }

  @Override
  public String toString() {
    if(parent==null){
      return "TimeInfo[" + id + ']';
    }
    return "TimeInfo[" + id + '>' + parent.id + ']';
  }

  /**
   * Get the profiling precision.
   *
   * @return the precision
   */
  public int getPrecision() {
    return precision;
  }

}
