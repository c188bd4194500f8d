/*
 * Finds which super processes differ between two environments and builds property deltas for them.
 * The constructor diffs the super-process lists of both environments, using id lookups in each and
 * whole-config equality. It then turns every update whose merged-id list changed into a removal
 * plus an addition. The delta helpers only count merged ids of processes that exist in the
 * environment being compared.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.psrv.PatchUtil;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.impl.S;

import java.util.Iterator;
import java.util.stream.Collectors;

public class SuperDelta {

  public final PatchUtil.Delta<Process> diff;
  public final Environment before;
  public final Environment after;
  private final Schema processSchemaAfter;

  public SuperDelta(Environment before, Environment after, Schema processSchemaAfter) {
    this.before = before;
    this.after = after;
    this.processSchemaAfter = processSchemaAfter;
    // The last argument treats two processes as equal only when their complete configs are equal.
    diff = PatchUtil.diff(before.streamProcesses(ProcessType.SUPER_PROCESS).collect(Collectors.toList()), after.streamProcesses(ProcessType.SUPER_PROCESS).collect(Collectors.toList()),
        proc -> before.getProcess(proc.getId(), false),
        proc -> after.getProcess(proc.getId(), false),
            (oldProc, newProc) -> oldProc.asConfig().equals(newProc.asConfig()));

    // An explicit Iterator is needed so entries can be removed from diff.updated during the loop
    // without a ConcurrentModificationException.
    for (Iterator<Process> iterator = diff.updated.iterator(); iterator.hasNext(); ) {
      Process p = iterator.next();
      ProcessDelta pd = getProcessDelta(p);
      if( pd.getProps().isUpdated(S.Process.MERGED_IDS.getName())) {
        iterator.remove();
        diff.removed.add(p);
        diff.added.add(p);
      }
    }
  }

  public boolean isChanged() {
    return !diff.added.isEmpty() || !diff.updated.isEmpty() || !diff.removed.isEmpty();
  }

  /**
   * Keeps p's merged ids that env knows, in p's order, joined by separator: for ids a, b, c where
   * env lacks b and separator is ",", the result is a,c.
   */
  public String getMergedIds(Process p, Environment env, String separator) {
    return p.getMergedIds().stream().filter(env::hasProcessId).collect(Collectors.joining(separator));
  }

  public ProcessDelta getProcessDelta(Process ap) {
    ap = ap.copy();
    // Both sides have MERGED_IDS rewritten against their own environment, so ids of processes that
    // no longer exist cannot show up as a change.
    S.Process.MERGED_IDS.set(ap.asConfig(), getMergedIds(ap, after, ","));
    Process bp = before.getProcess(ap.getId()).copy();
    S.Process.MERGED_IDS.set(bp.asConfig(), getMergedIds(bp, before, ","));
    return new ProcessDelta(bp, ap, processSchemaAfter);
  }

  public ProcessDelta getProcessDeltaVsDefault(Process p) {
    // The baseline is the after-environment process named by p's first merged id; if no such
    // process exists, the method returns null.
    Process first = after.getProcess(p.getMergedIds().iterator().next(), false);
    if (first == null)
      return null;
    first = first.copy();
    Config cfg = first.asConfig();
    // Package id and key are dropped, and id, name and merged ids are taken from p, so the delta
    // shows only how p differs from that first process in its other properties.
    S.Process.PACKAGE_ID.remove(cfg);
    S.Process.KEY.remove(cfg);
    S.Process.ID.set(cfg, p.getId());
    S.Process.NAME.set(cfg, p.getName());
    S.Process.MERGED_IDS.set(cfg, getMergedIds(p, after, ","));
    return new ProcessDelta(first, p, processSchemaAfter);
  }
}
