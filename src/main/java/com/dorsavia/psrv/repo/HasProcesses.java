/*
 * Lookup and filtering of processes, built on one stream of processes supplied by the implementor.
 */
package com.dorsavia.psrv.repo;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface HasProcesses {
    Stream<Process> streamProcesses();
    /**
     * Compares the type by identity, which is exact for enum constants.
     */
    default Stream<Process> streamProcesses(ProcessType type) {return streamProcesses().filter(p->p.getType()==type);}
    default Collection<Process> getProcesses() {return streamProcesses().collect(Collectors.toList());}
    Process getProcess(String id, boolean strict);
    default Process getProcess(String id) {return getProcess(id,true);}
    default Collection<String> getProcessIds() {
        return streamProcesses().map(Process::getId).collect(Collectors.toList());
    }
    boolean hasProcessId(String id);
}
