/*
 * Dumps thread stacks to the log, choosing threads through a ThreadFilter built from names, regex
 * patterns, a name prefix, a thread state, or none at all. Each filtered dump takes one snapshot
 * from Thread.getAllStackTraces, appends every accepted thread's name, state and frames to a
 * buffer, and logs it as one info message. Deadlock checks query the platform ThreadMXBean,
 * turning contention monitoring on only for the check and back off afterwards. The AWT helpers log
 * the event dispatch thread's CPU time, re-posting the call to that thread when invoked elsewhere.
 */
package com.dorsavia.util.checkup;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * This class is used as a helper to check the status of the prope JVM threads. These checks
 * are automatically output to the logging system.
 * 
 *
 */
public class ThreadLogUtils {

	/**
	 * Predicate deciding which threads a dump includes.
	 */
	public interface ThreadFilter {
		public boolean accept(Thread thread);
	}
	

	private static final Log log = Logging.get(ThreadLogUtils.class);

	public static void logStackTrace(final String threads){
		logStackTrace(new String[]{threads});
	}
	
	public static void logStackTrace(final String[] threads){
		// Duplicate names collapse in the set; matching is on exact names.
		Set<String> threadSet = new HashSet<String>(Arrays.asList(threads));
		logStackTrace(threadSet);
	}
	
	public static void appendThreadStack(StringBuffer sb, Map<Thread, StackTraceElement[]> stackTraces, Thread thread) {
		sb.append("Thread [name=" + thread.getName() + ", state=" + thread.getState()+"]\n");
		// The thread must be a key of stackTraces; callers here only pass keys from the same map.
		for (StackTraceElement elt : stackTraces.get(thread)) {
			sb.append("\t").append(elt.toString());
			sb.append("\n");
		}
		sb.append("\n");
		
	}
	
	public static void logStackTrace(ThreadFilter filter){
		// One snapshot, so threads started after this call are not shown.
		Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
		StringBuffer sb = new StringBuffer("\n");
		for (Thread thread : stackTraces.keySet()) {
			if (filter.accept(thread)){
				appendThreadStack(sb, stackTraces, thread);	
			}
		}
		log.info(sb.toString());
	}
	
	
	public static void logStackTrace(final Set<String> threadSet){
		logStackTrace(new ThreadFilter() {
			public boolean accept(Thread thread) {
				return threadSet.contains(thread.getName());
			}
		});
	}
	
	/**
	 * Logs already collected ThreadInfo entries as one message, one entry per line.
	 */
	public static void logStackTrace(final ThreadInfo[] threadInfos){

		StringBuffer sb = new StringBuffer("\n");
		for (ThreadInfo threadInfo : threadInfos) {
			sb.append(threadInfo.toString() + "\n");
		}
		log.info(sb.toString());
	
	}
	
	public static void logStackTrace(final Thread.State state){
		logStackTrace(new ThreadFilter(){
			public boolean accept(Thread thread) {
				return state.equals(thread.getState());
			}
		});
	}

	public static void logAllStackTraces(){
		logStackTrace(new ThreadFilter(){
			public boolean accept(Thread thread) {
				return true;
			}
		});
	}
	
	public static void logStackTrace(final Pattern pattern){
		logStackTrace(new Pattern[]{pattern});
	}
	public static void logStackTrace(final Pattern[] patterns){
		logStackTrace(new ThreadFilter(){
			public boolean accept(Thread thread) {
				for (Pattern pattern : patterns){
					// matches() needs the whole name to match, which is why the pattern helpers
					// append ".*".
					Matcher matcher = pattern.matcher(thread.getName());
					if (matcher.matches()) return true;  
				}
				
				return false;
			}
		});
	}
	public static void logAWTThread(){
		logStackTrace(Pattern.compile("AWT\\-EventQueue\\-.*"));
	}
	
	public static void logThreadsWithPrefix(String prefix){
		// The prefix is regex text, so characters such as '.' or '$' keep their regex meaning.
		logStackTrace(Pattern.compile(prefix + ".*"));

	}
	
	public static boolean logDeadlockedStackTraces(){
		boolean deadLockFound = false;
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		// Without contention monitoring support nothing is checked and false is returned.
		if (threadMXBean.isThreadContentionMonitoringSupported()){
			boolean enabled = threadMXBean.isThreadContentionMonitoringEnabled();
			if (!enabled){
				// Turned on only for this check and restored below, so the JVM's previous setting
				// is kept.
				threadMXBean.setThreadContentionMonitoringEnabled(true);
			}
			
			long[] deadlockedIds = null;
			try {
				//findDeadlockedThreads() is looked up reflectively so that it is only used when available
				Method method = ThreadMXBean.class.getMethod("findDeadlockedThreads");
				// findDeadlockedThreads also covers ownable synchronizers; if the lookup or call
				// fails, only monitor deadlocks are searched.
				deadlockedIds = (long[]) method.invoke(threadMXBean);
			} catch (Throwable e) {
				//fall back to detecting monitor deadlocks only
				deadlockedIds = threadMXBean.findMonitorDeadlockedThreads();
			}
			
			
			if (deadlockedIds != null && deadlockedIds.length != 0){
				// Integer.MAX_VALUE asks for each deadlocked thread's full stack depth.
				ThreadInfo[] infos = threadMXBean.getThreadInfo(deadlockedIds, Integer.MAX_VALUE);
				StringBuffer sb = new StringBuffer("****************** Deadlock detected ***************\n");
				for (ThreadInfo info : infos) {
					sb.append(info.toString());	
					sb.append("\n");
				}
				log.error(sb.toString());
				deadLockFound = true;
			} else {
				deadLockFound = false;
			}
			
			if (!enabled){
				threadMXBean.setThreadContentionMonitoringEnabled(false);
			}
		}
		
		return deadLockFound;
	}

	/**
	 * Same detection as logDeadlockedStackTraces but logs nothing; only reports whether a deadlock
	 * exists.
	 */
	public static boolean checkDeadlocks(){
		boolean deadLockFound = false;
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		if (threadMXBean.isThreadContentionMonitoringSupported()){
			boolean enabled = threadMXBean.isThreadContentionMonitoringEnabled();
			if (!enabled){
				threadMXBean.setThreadContentionMonitoringEnabled(true);
			}
			
			long[] deadlockedIds = null;
			try {
				//findDeadlockedThreads() is looked up reflectively so that it is only used when available
				Method method = ThreadMXBean.class.getMethod("findDeadlockedThreads");
				deadlockedIds = (long[]) method.invoke(threadMXBean);
			} catch (Throwable e) {
				//fall back to detecting monitor deadlocks only
				deadlockedIds = threadMXBean.findMonitorDeadlockedThreads();
			}
			
			
			if (deadlockedIds != null && deadlockedIds.length != 0){
				deadLockFound = true;
			} else {
				deadLockFound = false;
			}
			
			if (!enabled){
				threadMXBean.setThreadContentionMonitoringEnabled(false);
			}
		}
		
		return deadLockFound;
	}
	
	public static void logAWTThreadInfo(){
		logAWTThreadInfo(log);
	}
	
	public static void logAWTThreadInfo(final Log logger) {
		if (SwingUtilities.isEventDispatchThread()) {
			try {
				// Show the awt threads's cpu time consumption
				long awtId = Thread.currentThread().getId();
				long awtCPUTime = ManagementFactory.getThreadMXBean().getThreadCpuTime(awtId);
				// Integer division truncates: 2500000000 ns is shown as 2500 ms and 2 s.
				logger.info("AWT Thread CPU time=" + awtCPUTime + "ns (" + awtCPUTime / 1000000 + "ms," + awtCPUTime / 1000000000 + "s)");
			} catch (Exception e) {
			}
		} else {
			// Re-posts the call onto the event dispatch thread, where the first branch then runs
			// with the same logger.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					logAWTThreadInfo(logger);
				}
			});
		}
	}
}
