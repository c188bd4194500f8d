package com.dorsavia.util.prof;

import com.dorsavia.io.BAIO;

/** Base class for timestamp info */
public class Timestamp {

  private final CheckPoint point;
  private final long time;
  private final long nanoTime;

  /** Creates a timestamp using current system time {@link System#currentTimeMillis()} */
  public Timestamp(CheckPoint point) {
    // Reads both clocks, whatever precision the owning TimeInfo uses.
    this(point, System.currentTimeMillis(), System.nanoTime());
  }

  public Timestamp(CheckPoint point, long time, long nanoTime) {
    super();
    this.point = point;
    this.time = time;
    this.nanoTime = nanoTime;
  }

  /** Gets the checkpoint */
  public CheckPoint getPoint() {
    return point;
  }

  /** Gets time in milliseconds {@link System#currentTimeMillis()}. */
  public long getTime() {
    return time;
  }

  /** Gets the time in nanoseconds */
  public long getNanos() {
    return nanoTime;
  }

  public long getMicros() {
    // Integer division truncates, so 1999 ns gives 1 µs.
    return nanoTime / 1000;
  }

  public double getMicrofs() {
    return (double) nanoTime / 1000.0;
  }

  public final static void appendDelta(StringBuilder sb, Timestamp ts1,
      Timestamp ts2) {
    // Gives for example "3ms/2500us". Both deltas are ts2 minus ts1.
    sb.append(ts2.time - ts1.time).append("ms/");
    sb.append((ts2.nanoTime - ts1.nanoTime) / 1000).append("us");
  }

  @Override
  public String toString() {
    // point must be non-null here.
    return point.getCode() + ":" + time + '/' + getMicros();
  }

  /**
   * Write this data to the buffer
   * 
   * @param precision
   *          0 = millis only; 1 = nanos only; otherwise both
   */
  public int writeTo(int precision, byte[] buf, int pos) {
    int cur = pos;
    // Layout: checkpoint code, then millis unless precision is 1, then nanos unless precision is
    // 0. readFrom must receive the same precision.
    cur += BAIO.writeWord(point.getCode(), buf, cur);
    if (precision != 1)
      cur += BAIO.writeLong(time, buf, cur);
    if (precision != 0)
      cur += BAIO.writeLong(nanoTime, buf, cur);
    return cur - pos;
  }

  /** Read this info from the buffer. */
  public static Timestamp readFrom(int precision, byte buf[], int[] pos) {
    String point = BAIO.readWord(buf, pos);
    long millis = 0, nanos = 0;
    if (precision != 1)
      millis = BAIO.readLong(buf, pos);
    if (precision != 0)
      nanos = BAIO.readLong(buf, pos);
    // Fields that were not written come back as 0.
    return new Timestamp(new CheckPoint(point), millis, nanos);
  }

  @Override
  public int hashCode() {
    // The hash uses only the two times, matching equals, which ignores the checkpoint.
    return (int) (nanoTime + time);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Timestamp))
      return false;
    if (obj == this)
      return true;
    Timestamp o = (Timestamp) obj;
    return nanoTime == o.nanoTime && time == o.time;
  }
}
