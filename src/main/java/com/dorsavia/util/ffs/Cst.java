/*
 * Benchmark parameters read from system properties under the "ffsbench." prefix, each with a
 * default; SYS is the live JVM property set, and implementing classes can use these constants
 * unqualified.
 */
package com.dorsavia.util.ffs;

import com.dorsavia.util.PropertyInfo;

import java.util.Properties;

interface Cst {

	Properties SYS = System.getProperties();
	PropertyInfo ITER  = new PropertyInfo("ffsbench.iter","","10");
	PropertyInfo RUNS  = new PropertyInfo("ffsbench.runs","","10");
	PropertyInfo OFFMOD = new PropertyInfo("ffsbench.offmod","","5");
	PropertyInfo SYNC_FREQ = new PropertyInfo("ffsbench.syncfreq","","6");
	PropertyInfo DATA_LEN  = new PropertyInfo("ffsbench.datalen","","128000");
}
