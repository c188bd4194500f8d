package com.dorsavia.util.cpu;

import com.dorsavia.util.HasThreads;

/**
 * Generic interface for tools that interact directly with thread placement on CPU
 * 
 * 
 * @cat util.cpu
 */
public interface CPUTool {
	
	/*
	 * Create a "PIN_RULE" for pinning a single thread on a CPU (given a descriptor for CPU or proximity but not a specific ID)
	 */

	/**
	 * @param name - the name of a configured CPU group (is {@link CPUGroups}
	 * @return - a {@link PinRule} to pin a thread on a group
	 * @see CPUGroups
	 */
	public PinRule group(String name);

	/**
	 * Returns a PinRule to pin on the same HT/Core as t1
	 */
	public PinRule near(HasThreads t1);

	
	/**
	 * Create a {@link PinRule} to pin on a cpu-id
	 * @param cpuId
	 * @return
	 */
	public PinRule cpu(int cpuId);


	/**
	 * Pin the current thread (calling this method !) with the rules provided via this affinity
	 * @param affinity
	 */
	public void pinWith(Affinity affinity);


	/**
	 * PinThreadFactory calls this on the worker thread after its task returns, even when the task
	 * throws.
	 */
	public void unpin();

	/**
	 * DummyCPUTool returns -1 here and from getSocketId when no tool is available.
	 */
	public int getCPU(Thread t);
	
	public int getCPU();

	/**
	 * Returns the socket the cpu belongs to
	 * @param cpu
	 * @return
	 */
	public int getSocketId(int cpu);

}
