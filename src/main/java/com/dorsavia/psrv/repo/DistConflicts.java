/*
 * Groups dependency conflicts by the org of the required dependency, one ConflictInOrg per org,
 * built in the constructor. Each group keeps the newest required revision seen, the locked
 * revision of its first conflict, and sorted, duplicate-free names of affected packages and
 * modules. An empty orgs map means the variant has no conflicts.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.psrv.api.util.RevisionComparator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class DistConflicts implements Serializable {
    public final Map<String, ConflictInOrg> orgs = new HashMap<>();
    private final String variant;

    public DistConflicts(String variant, List<DepConflict> conflicts) {
        this.variant = variant;
        conflicts.forEach(this::parse);
    }

    public String getVariant() {
        return variant;
    }

    private void parse(DepConflict c) {
        orgs.computeIfAbsent(c.real.getOrg(), ConflictInOrg::new).parse(c);
    }

    private static class ConflictInOrg implements Serializable {
        public final String org;
        public final TreeSet<String> packages = new TreeSet<>(); // with conflicts
        public final TreeSet<String> modules = new TreeSet<>(); // with conflicts

        private String required;
        private String actual;

        public ConflictInOrg(String org) {
            this.org = org;
        }

        public void parse(DepConflict c) {
            // Keeps the newest required revision: with real revisions 1.2 then 1.5 for one org,
            // required ends as 1.5.
            if (required == null || RevisionComparator.INSTANCE.isOlder(required, c.real.getRevision()))
                required = c.real.getRevision();

            // Only the first conflict's locked revision is kept; later ones for the same org are
            // ignored.
            if (actual == null)
                actual = c.locked.getRevision();

            packages.add(c.packageId);
            modules.add(c.module.getName());
        }

        public String getRequired() {
            return required;
        }

        public String getActual() {
            return actual;
        }
    }
}
