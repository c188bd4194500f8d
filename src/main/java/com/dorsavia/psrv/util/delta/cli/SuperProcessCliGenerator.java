/*
 * Turns a diff of processes into CLI commands, always handling removals first, then additions,
 * then updates. Removed processes are deleted by id. Added ones are created with "process merge"
 * followed by the new id and the merged ids, then adjusted against defaults. Updated ones get the
 * full per-process commands from ProcessCliGenerator.
 */
package com.dorsavia.psrv.util.delta.cli;

import com.dorsavia.fmk2.util.file.Zipper;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.util.delta.GenOptions;
import com.dorsavia.psrv.util.delta.ProcessDelta;
import com.dorsavia.psrv.util.delta.SuperDelta;

public class SuperProcessCliGenerator {

    private final SuperDelta delta;
    private final StringBuilder out;
    private final GenOptions opt;
    private final Zipper zip;

    public SuperProcessCliGenerator(SuperDelta delta, StringBuilder out, GenOptions opt, Zipper zip){
        this.delta=delta;
        this.out=out;
        this.opt=opt;
        this.zip=zip;
    }

    public void generate(){
        for(Process p : delta.diff.removed){
            generateRemove(p);
        }
        for(Process p : delta.diff.added){
            generateAdd(p);
        }
        for(Process p : delta.diff.updated){
            generateUpdate(p);
        }
    }

    private void generateUpdate(Process p) {
        new ProcessCliGenerator(delta.getProcessDelta(p), out, opt, zip).generate();
    }

    private void generateRemove(Process p) {
        out.append("process -id ").append(p.getId()).append(" delete\n");
    }

    private void generateAdd(Process p) {
        // The merged ids are read from delta.after, with a space passed as the last argument.
        out.append("process merge ").append(p.getId()).append(" ").append(delta.getMergedIds(p,delta.after," ")).append("\n");
        ProcessDelta pd = delta.getProcessDeltaVsDefault(p);
        // A null delta against the default means the merge command alone describes the new
        // process.
        if(pd != null){
            new ProcessCliGenerator(pd, out, opt, zip).generate();
        }
    }

}
