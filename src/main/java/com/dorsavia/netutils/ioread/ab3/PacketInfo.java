package com.dorsavia.netutils.ioread.ab3;

/**
 * Contains start and end index of a packet
 */
class PacketInfo{
  /**
   * Offsets are absolute and readers mask them with dataMask. They are volatile because the
   * producer writes them and the consumer thread reads them.
   */
  volatile int start,end;

  public void update(int start, int end) {
    this.start = start;
    this.end = end;
  }
  public int length() {
    return end-start;
  }
  /**
   * @return true if the packet is fully consumed
   */
  public boolean consume(int bytes){
    // Consuming more than the remaining length throws, and start never passes end.
    if(bytes>length())
      throw new IllegalArgumentException("Cannot consume "+bytes+" bytes. Only got "+length());
    start+=bytes;
    return start==end;
  }
  @Override
  public String toString(){
    // A mask of -1 leaves the offsets unchanged, and a null buffer prints no data.
    return toString(null,-1);
  }
  
  public String toString(byte[] buf, int dataMask){
    return String.format("PacketInfo{start=%d(%d), end=%d(%d), length=%d, [%s]}",start&dataMask,start,end&dataMask,end,length(),buf==null?"...":new String(buf,start&dataMask,length()));
  }
}
