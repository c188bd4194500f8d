/*
 * Records an organisation's changes between the revisions rev and prev, with one ModuleChanges per
 * module name. The comparator constructor sets inverted when rev sorts before prev.
 * fetchModuleChanges then swaps the pair, so the project is always asked with the revision the
 * comparator does not rank lower first. Modules with no changes are left out. Module names are
 * kept in a separate collection that is not synced with the map, and an error message can be
 * attached.
 */
package com.dorsavia.changes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.changes.vcs.VCProject;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Collectors;

public class OrgChange {
    private static final Log log = Logging.get(OrgChange.class);
    public final String org;
    private final boolean inverted;
    public final String rev;
    public final String prev;
    private final Map<String, ModuleChanges> modules;
    private Collection<String> moduleNames;
    private String error;

    public OrgChange(String org, String rev, String prev, Comparator<String> versionComparator) {
        // With rev "1.2" and prev "1.5" the comparator returns a negative value, so inverted is
        // true; the change starts with no modules.
        this(org, rev, prev, versionComparator.compare(rev, prev) < 0, Collections.emptyList(), new ArrayList<>());
    }

    @JsonCreator
    public OrgChange(@JsonProperty("org") String org, 
                     @JsonProperty("rev") String rev, 
                     @JsonProperty("prev") String prev, 
                     @JsonProperty("inverted") boolean inverted, 
                     @JsonProperty("moduleChanges") Collection<ModuleChanges> modules,
                     @JsonProperty("moduleNames") Collection<String> moduleNames) {
        this.org = org;
        this.rev = rev;
        this.prev = prev;
        this.inverted = inverted;
        // Collectors.toMap throws IllegalStateException if two ModuleChanges share a name.
        this.modules = modules.stream().collect(Collectors.toMap(c -> c.name, c -> c));
        this.moduleNames = moduleNames;
    }

    public void fetchModuleChanges(VCProject project, String name) {
        String v1 = inverted ? prev : rev;
        String v2 = inverted ? rev : prev;
        // rev "2.0", prev "1.0" (not inverted) and rev "1.0", prev "2.0" (inverted) both lead to
        // getChanges(name, "2.0", "1.0").
        ModuleChanges changes = project.getChanges(name, v1, v2);
        // A null or empty result stores nothing and leaves any earlier entry for the name in
        // place; a non-empty one replaces it.
        if (changes == null || changes.isEmpty()) {
            return;
        }
        modules.put(name, changes);
    }

    public boolean isInverted() {
        return inverted;
    }

    public Collection<ModuleChanges> getModuleChanges() {
        // Returns the map's live values view, in map order rather than fetch order.
        return modules.values();
    }

    public Collection<String> getModuleNames() {
        return moduleNames;
    }

    public void setModuleNames(Collection<String> moduleNames) {
        this.moduleNames = moduleNames;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Left out of JSON while it is null.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public String getError() {
        return error;
    }

    public String toString() {
        return "OrgChange(" + org + ")";
    }

    /**
     * Returns null for a module that was never fetched or had no changes.
     */
    public ModuleChanges getModuleChanges(String name) {
        return modules.get(name);
    }
}
