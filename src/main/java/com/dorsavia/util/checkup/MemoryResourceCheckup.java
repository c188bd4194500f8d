/*
 * Runs a background loop that samples JVM heap and committed non-heap memory every period, logs
 * the levels, and warns as consumed memory rises or remaining headroom shrinks. Only one checkup
 * thread is kept, held in static state: startInThread creates the instance and thread, and stop
 * clears the running flag and interrupts it. The sampling period comes from the
 * "memoryResourceCheckup.period" system property unless passed in. An optional static listener
 * receives each sample in megabytes.
 */
package com.dorsavia.util.checkup;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

/**
 * This class display memory Information
 */
public class MemoryResourceCheckup implements Runnable {

	private static final Log log = Logging.get(MemoryResourceCheckup.class);

	/**
	 * Sleep between samples, in milliseconds.
	 */
	private int period = 30000;

	private static final double kilo = 1024D;
	private static final double mega = kilo * kilo;

	/**
	 * Read once when the instance is built, so each sample compares against the same ceiling.
	 */
	private final long maxMem = Runtime.getRuntime().maxMemory();
	
	/**
	 * Fraction of maxMem that consumed memory must exceed to warn; it rises by 0.05 after each
	 * warning, so each level is reported only once.
	 */
	private double totalMemWarningThreshold = 0.8;
	/**
	 * Fraction of maxMem under which remaining headroom triggers a message; it drops by 0.05 after
	 * each message, to no lower than about 0.05.
	 */
	private double availableMemWarningThreshold = 0.2;

	private boolean running;
	private MemoryMXBean memoryBean;

	private static MemoryResourceCheckup instance;
	private static Thread thread;
	private static MemoryResourceCheckupListener listener = null;
	
	static {
		// Runs once at class load, before any checkup starts.
		log.info("JVM resources : <" + (Runtime.getRuntime().maxMemory() / 1048576L) + " MBytes>  <" + Runtime.getRuntime().availableProcessors() + " processor>");
	}

	private MemoryResourceCheckup() {
		this(getPeriod());
	}

	protected MemoryResourceCheckup(int _period) {
		setPeriod(_period);
		memoryBean = ManagementFactory.getMemoryMXBean();
	}
	
	protected static int getPeriod(){
		// Defaults to 30000 ms; a non-numeric property value makes Integer.parseInt throw
		// NumberFormatException.
		return Integer.parseInt(System.getProperty("memoryResourceCheckup.period", "30000"));
	}

	private void setPeriod(int _period) {
		this.period = _period;
	}

	/**
	 * Sets a listener which will be notified to each checkup. The listener will
	 * get the memory information in Mb in this order : max, total, free
	 * 
	 * @param list
	 */
	public static void setListener(MemoryResourceCheckupListener list) {
		MemoryResourceCheckup.listener = list;

	}

	public static void removeListener() {
		MemoryResourceCheckup.setListener(null);
	}

	public void run() {
		log.info("Memory Checkup is running, period=" + period + " ms");
		String maxToDisplay = formatMemory(maxMem);
		while (running) {
			try {
				Thread.sleep(period);

				long freeMem = Runtime.getRuntime().freeMemory();
				long totalMem = Runtime.getRuntime().totalMemory();
				long consumedMem = totalMem - freeMem;
				long nonHeapMem = memoryBean.getNonHeapMemoryUsage().getCommitted();

				String levels = "<max " + maxToDisplay + ">  <nonHeap " + formatMemory(nonHeapMem) + ">  <total " + formatMemory(totalMem) + ">  <free " + formatMemory(freeMem) + ">  <consumed " + formatMemory(consumedMem)
						+ ">";

				if (log.isInfoEnabled()) {
					log.info("Memory check-up :  " + levels);
				}

				if (listener != null) {
					listener.handleCheckup(maxMem / mega, totalMem / mega, freeMem / mega);

				}

				// Example: maxMem 1000 MB, total 900, free 50 gives consumed 850 > 800, so it
				// warns at 80% and the next warning needs more than 850.
				if (consumedMem > (long) (totalMemWarningThreshold * maxMem)) {
					log.warn("Total memory allocation > " + ((int) (totalMemWarningThreshold * 100)) + "% ! " + levels);
					totalMemWarningThreshold += 0.05;
				}

				// Headroom counts the heap not yet reserved plus the free part of what is
				// reserved: 1000 - 900 + 50 = 150 MB, under 200, so the 20% message is logged.
				long availableMem = maxMem - totalMem + freeMem;
				if (availableMem < (long) (availableMemWarningThreshold * maxMem)) {
					String message = "Potential of free memory < " + ((int) (availableMemWarningThreshold * 100)) + "% ! " + levels;
					if (availableMemWarningThreshold <= 0.1) {
						log.error(message);
					} else {
						log.warn(message);
					}
					if (availableMemWarningThreshold > 0.05) availableMemWarningThreshold -= 0.05;
				}

			} catch (Exception e) {
				// Also catches the InterruptedException from stop(), after which the loop sees
				// running false and ends.
				log.warn("Unexpected exception!", e);
			}
		}
	}

	private String formatMemory(long memory) {
		if (log.isDebugEnabled()) {
			// Picks the largest unit below the value, e.g. 1536 bytes gives 2 Kb; without debug
			// logging every value is shown in Mb.
			if (memory > mega) {
				return Math.round(memory / mega) + " Mb";
			} else if (memory > kilo) {
				return Math.round(memory / kilo) + " Kb";
			} else {
				return Math.round(memory) + " b";
			}
		} else {
			return Math.round(memory / mega) + " Mb";
		}
	}

	public static void stop() {
		if (instance != null && instance.running) {
			instance.running = false;
			// Cuts the sleep short so the loop exits without waiting out a full period.
			thread.interrupt();
			log.info("Memory Resource Checkup stopped");
		} else {
			if (log.isDebugEnabled()) log.debug("Memory Resource Checkup not running");
		}
	}

	public static void startInThread() {
		startInThread(getPeriod());
	}

	public static void startInThread(int _period) {
		// A second start while running is ignored; the period passed is then not applied.
		if (instance != null && instance.running) {
			if (log.isDebugEnabled()) log.debug("Memory Resource Checkup is already running");
		} else {
			instance = new MemoryResourceCheckup(_period);
			instance.running = true;
			thread = new Thread(instance, "Resource Checkup");
			// Daemon, so this thread does not keep the JVM alive on its own.
			thread.setDaemon(true);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}

	}

	public static void main(String[] args) {
		startInThread();
		try {
			// Blocks main on the daemon thread so the standalone run keeps sampling until stopped.
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

	}

}
