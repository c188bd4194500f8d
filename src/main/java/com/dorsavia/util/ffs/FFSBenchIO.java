/*
 * Measures write throughput of FlatFileSystem in one or more directories. The static block logs
 * the effective benchmark parameters once, calcThroughput performs timed writes into a temporary
 * store and returns a rate, and main prints one rate per directory argument.
 */
package com.dorsavia.util.ffs;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.PropertyInfo;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("all")
public class FFSBenchIO
	implements Cst {

	private static final Log log = Logging.get( FFSBenchIO.class);
	static {
		StringBuilder s = new StringBuilder();
		for( PropertyInfo pi : new PropertyInfo[]{ ITER , RUNS , OFFMOD , SYNC_FREQ , DATA_LEN } ) {
			s.append(pi).append('=').append(pi.getString(SYS)).append(' ');
		}
		log.info(s);
	}
	public static double calcThroughput(File dir) throws IOException {
		return calcThroughput( dir ,  ITER.getInt(SYS) ,  RUNS.getInt(SYS) , OFFMOD.getInt(SYS) , SYNC_FREQ.getInt(SYS) , DATA_LEN.getInt(SYS) );
	}
	private static double calcThroughput(File dir,int iter,int runs,int mod, int syncEvery , int chunkSize) throws IOException {
		// The clock starts before the store is opened and the random data is filled, so both count
		// in the measured time.
		long time = System.currentTimeMillis();
		File file = new File( dir , "iotest-"+time );
		FFS ffs = new FlatFileSystem(file);
		byte[] data = new byte[chunkSize];
		int bytes = 0;
		int sync = 0 , writes = 0;
		for( int j = 0 ; j < data.length ; j++ )
		{
			data[j] = (byte)( Math.random() * 256 );
		}
		try
		{
			for( int i = 0 ; i < iter ; i++ )
			{
				for( int r = 0 ; r < runs ; r++ )
				{
					// Varying the offset varies each write's length: with mod 5 and a 128000-byte
					// chunk, r=3 writes 127997 bytes from index 3. Keys "0" to "runs-1" are
					// overwritten on every iteration.
					int off = r % mod;
					int len = chunkSize-off;
					ffs.store( Integer.toString(r) , data , off , len  );
					++writes;
					bytes += len;
					// A sync follows every syncEvery-th write: with the default of 6 and 100
					// writes, sync runs 16 times.
					if( (writes % syncEvery) == 0 )
					{
						ffs.sync();
						++sync;
					}
				}
			}
			time = System.currentTimeMillis()-time;
			// Bytes per millisecond are scaled to bytes per second and then divided by 1024²,
			// giving MiB/s: 12,800,000 bytes in 2000 ms gives about 6.10. An elapsed time of 0 ms
			// gives Infinity.
			return ((double)bytes * 1000) / (time * (1024L*1024L));
		}
		finally
		{
			// The store is destroyed even when a write or sync fails.
			ffs.destroy();
		}
	}
	public static void main(String[] args) throws IOException
	{
		for( String arg : args ) {
			System.out.printf("Rate in %-40s : %.2f Mb/s\n",arg,calcThroughput(new File(arg)));
		}
	}
}
