package com.dorsavia.util.cpu;

/**
 * A rule that defines a set of cpus (given their properties or id) on which a thread/process could run.
 * Used by {@link CPUTool}
 * {@link CPU}
 * 
 * @cat util.cpu
 * 
 * @see CPUTool
 */
public interface PinRule {

}
