/*
 * No-op CPUTool: every rule factory returns one shared empty PinRule, pinning and unpinning do
 * nothing, and every CPU or socket query returns -1.
 */
package com.dorsavia.util.cpu;

import com.dorsavia.util.HasThreads;

public class DummyCPUTool implements CPUTool {
	
	private static final PinRule DUMMY = new PinRule(){};
	
	@Override
	public PinRule group(String name) {
		return DUMMY;
	}

	@Override
	public PinRule near(HasThreads t1) {
		return DUMMY;
	}

	@Override
	public PinRule cpu(int cpuId) {
		return DUMMY;
	}

	@Override
	public void pinWith(Affinity affinity) {
		
	}

	@Override
	public void unpin() {
		
	}

	@Override
	public int getCPU(Thread t) {
		return -1;
	}

	@Override
	public int getSocketId(int cpu) {
		return -1;
	}

	@Override
	public int getCPU() {
		return -1;
	}

}
