package com.dorsavia.util.cpu;

/**
 * Holds (and sets default value for) cpu groups for {@link CPUTool}
 * 
 * @cat util.cpu
 */
public interface CPUGroups {
	/**
	 * Group names passed to CPU.group or CPUTool.group.
	 */
	public static final String BIZ="BIZ";
	public static final String NETIN="NETIN";
	public static final String NETOUT="NETOUT";
	public static final String IO="IO";
	public static final String RESERVED="RESERVED";
}
