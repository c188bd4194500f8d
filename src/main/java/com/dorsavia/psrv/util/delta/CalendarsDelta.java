/*
 * Compares the calendars of two calendar managers through PatchUtil.diff. The diff is given
 * lookups by id into each side and an equality test on asConfig(). The resulting added, removed
 * and updated lists are exposed as diff.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.psrv.PatchUtil;
import com.dorsavia.psrv.repo.CalendarMgr;
import com.dorsavia.psrv.repo.WorkCalendar;

/**
 * Diff on environment calendars; a calendar counts as updated when its configs differ.
 */
public class CalendarsDelta {
    public final PatchUtil.Delta<WorkCalendar> diff;

    public CalendarsDelta(CalendarMgr before, CalendarMgr after) {
        this.diff = PatchUtil.diff(before.getCalendars(), after.getCalendars(),
                c -> before.getCalendar(c.getId(), false), c -> after.getCalendar(c.getId(), false),
                (a, b) -> a.asConfig().equals(b.asConfig()));
    }

    /**
     * Any non-empty list counts as a change.
     */
    public boolean isChanged() {
        return !diff.added.isEmpty() || !diff.removed.isEmpty() || !diff.updated.isEmpty();
    }
}
