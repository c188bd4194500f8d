/*
 * Splits the macros into added, removed and updated by id, counting a macro as updated when its
 * config differs. It keeps a config delta for each updated macro.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.psrv.PatchUtil;
import com.dorsavia.psrv.repo.EnvMacro;
import com.dorsavia.psrv.repo.EnvMacroManager;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Diff on environment macros
 */
public class MacrosDelta {
    public final PatchUtil.Delta<EnvMacro> diff;
    private final List<ConfigDelta> updated;

    public MacrosDelta(EnvMacroManager before, EnvMacroManager after) {
        this.diff = PatchUtil.diff(before.getMacros(), after.getMacros(),
                c -> before.getMacro(c.getId(), false), c -> after.getMacro(c.getId(), false),
                (a, b) -> a.asConfig().equals(b.asConfig()));

        // One ConfigDelta per updated macro, in the order of diff.updated.
        updated = diff.updated.stream()
                .map(m -> new ConfigDelta(before.getMacro(m.getId()).asConfig(),
                        after.getMacro(m.getId()).asConfig()))
                .collect(Collectors.toList());
    }

    public boolean isChanged() {
        // Reads the raw diff lists, so added or removed macros count here even though the updated
        // list only covers changed macros.
        return !diff.added.isEmpty() || !diff.removed.isEmpty() || !diff.updated.isEmpty();
    }

    public List<ConfigDelta> getUpdated() {
        return updated;
    }
}
