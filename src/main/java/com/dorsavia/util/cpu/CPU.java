package com.dorsavia.util.cpu;

import com.dorsavia.SysPI;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.HasThreads;

/**
 * Offers methods for interacting with CPU
 * <br>Depending of the system we are using, it can use various libs to pin threads (using {@link CPUTool}) 
 *
 */
public class CPU implements CPUGroups {
	private static final Log log = Logging.get("CPU");
	/**
	 * Created lazily, once, under the class lock; after getInstance it is never null.
	 */
	private static CPUTool tool;

	public static synchronized CPUTool getInstance() {
		if (tool == null)
			tool = init();
		return tool;

	}

	/**
	 * Any failure falls back to a DummyCPUTool, so callers never see an exception here. A missing
	 * class is logged at info, any other error at error.
	 */
	private static CPUTool init() {
		try {
			return (CPUTool) SysPI.CPU_TOOL_IMPL.getInstance();		
		} catch (Throwable t) {
			if (ExceptionUtils.getOriginalCause(t) instanceof ClassNotFoundException)
				log.info("CPU tool disabled: class %s not found", SysPI.CPU_TOOL_IMPL.getString());
			else 
				log.error(t, "Could not init CPU tool: "+t);
			return new DummyCPUTool();
		}
	}

	/**
	 * @param name - the name of a configured CPU group (see {@link CPUGroups})
	 * @return - a {@link PinRule} to pin a thread on a group
	 * @see CPUGroups
	 */
	public static PinRule group(String name) {		
		return getInstance().group(name);
	}


	/**
	 * Returns a PinRule to pin on the same HT/Core as t1
	 */
	public static PinRule near(HasThreads t1){
		return getInstance().near(t1);
	}

	public static PinRule cpu(int cpuId) {
		return getInstance().cpu(cpuId);
	}

	public static void pinWith(Affinity affinity) {
		getInstance().pinWith(affinity);
	}
	public static void pinWith(PinRule...rules) {
		// Wraps the rules in a new Affinity and pins the calling thread.
		getInstance().pinWith(new Affinity(rules));
	}

	public static int getCPU(Thread t) {
		return getInstance().getCPU(t);
	}
	public static int getSocketId(int cpu) {
		return getInstance().getSocketId(cpu);
	}
	
	public static int getCPU() {
		return getInstance().getCPU();
	}
}
