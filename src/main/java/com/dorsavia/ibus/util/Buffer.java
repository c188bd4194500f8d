package com.dorsavia.ibus.util;

/**
 * static internal buffer available for all threads.
 */
public class Buffer
   {
   /** Buffer size. */
   public static final int BUFFER_SIZE =
      Integer.getInteger("com.dorsavia.ibus.util.Buffer.size", 4096);

   /** Thread-local buffer. */
   public static final ThreadLocal<byte[]> BUFFER = new ThreadLocal<byte[]>()
      {
      @Override
      protected byte[] initialValue()
         {
         // One buffer per thread, sized once from the system property (default 4096).
         return new byte[BUFFER_SIZE];
         }
      };

   /**
    * Access the buffer.
    * @param minSize   Minimum size required.
    * @return          Buffer (It might be larger than provided size).
    */
   public static byte[] getBuffer(int minSize)
      {
      byte[] buf = BUFFER.get();
      // Larger requests get a fresh array that is not kept. The returned array is shared by later
      // calls on the same thread.
      if (buf.length >= minSize) return buf;
      else return new byte[minSize];
      }
   }
