/*
 * Detects and collects version conflicts between an extension's version locks and the versions a
 * distribution has locked, along with the dependencies the extension is missing. The public
 * computeConflicts overload adapts a Distribution, a CfgExtension and Dependency objects into
 * plain strings, then calls the core overload. The core overload fills the shared orgs map and
 * missingDeps list of the instance it is called on. It returns that instance, or null when both
 * are empty. Results therefore accumulate if computeConflicts is called more than once on the same
 * object.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.psrv.repo.impl.CfgExtension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public class ExtConflicts {

    /**
     * Keyed by organisation, holding one conflict per org; filled only by computeConflicts.
     */
    public final Map<String,ExtConflictInOrg> orgs=new HashMap<>();
    /**
     * Missing dependencies in shorthand string form; any entry here makes the result fatal.
     */
    public final List<String> missingDeps=new ArrayList<>();
    /**
     * Org version conflicts alone are not fatal; only missing dependencies are.
     */
    public boolean isFatal() {return !missingDeps.isEmpty();}

    public static class ExtConflictInOrg {
        public final String org;
        /**
         * Either version may be null; the getters show null as "<missing>", while toString prints
         * the raw null.
         */
        private final String required;
        private final String actual;

        public ExtConflictInOrg(String org,String required,String actual) {
            this.org=org;
            this.required=required;
            this.actual=actual;
        }

        public String getRequired() {
            return maybeMissing(this.required);
        }

        public String getActual() {
            return maybeMissing(this.actual);
        }

        private String maybeMissing(String v) {
            return v!=null?v:"<missing>";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ExtConflictInOrg that = (ExtConflictInOrg) o;
            return org.equals(that.org) && Objects.equals(required, that.required) && Objects.equals(actual, that.actual);
        }

        @Override
        public int hashCode() {
            return Objects.hash(org, required, actual);
        }

        @Override
        public String toString() {
            return "ExtConflictInOrg{" +
                    "org='" + org + '\'' +
                    ", required='" + required + '\'' +
                    ", actual='" + actual + '\'' +
                    '}';
        }
    }

    /**
     * The distribution's getLockedVersion serves as the per-org lookup, and missing dependencies
     * are turned into shorthand strings.
     */
    public ExtConflicts computeConflicts(Distribution distribution, CfgExtension ext, Collection<Dependency> missing) {
        return computeConflicts(
                distribution::getLockedVersion,
                ext.getVersionLocks(),
                missing.stream().map(Dependency::toShortHandString).collect(Collectors.toList())
        );
    }

    public ExtConflicts computeConflicts(UnaryOperator<String> lockByOrg, List<VersionLock> versionLocks, List<String> missing) {
        for(VersionLock extLock:versionLocks) {
            String org=extLock.getOrg();
            String disLock=lockByOrg.apply(org);
            if(isConflict(extLock.getVersion(),disLock)) {
                ExtConflictInOrg conflict = new ExtConflictInOrg(org, extLock.getVersion(), disLock);
                // putIfAbsent keeps the first conflicting lock seen for an org, so later locks for
                // the same org are ignored even if they also conflict.
                orgs.putIfAbsent(org, conflict);
            }
        }
        missingDeps.addAll(missing);

        // A null return means "no conflicts", which Extension.hasConflicts relies on.
        if(orgs.isEmpty() && missingDeps.isEmpty()) return null;
        return this;
    }

    /**
     * Conflict when the distribution has no lock for the org, when RevisionComparator reports the
     * runtime version as older, or when the major parts differ. For example, compile "2.3.1"
     * against runtime "3.0" conflicts on major alone.
     */
    private boolean isConflict(String compileVersion, String runtimeVersion) {
        return
                runtimeVersion == null
                        || RevisionComparator.INSTANCE.isOlder(runtimeVersion, compileVersion)
                        || !isSameMajor(compileVersion, runtimeVersion);
    }

    private boolean isSameMajor(String selector, String candidate) {
        // Splits on '.', '_', '-' and '+', so "2.3-beta" and "2_9" share major "2".
        String[] parts1 = selector.split("[._\\-+]");
        String[] parts2 = candidate.split("[._\\-+]");

        // A version made only of separator characters splits to an empty array, and it is then
        // treated as a different major.
        if (parts1.length > 0 && parts2.length > 0) {
            return parts1[0].equals(parts2[0]);
        }

        return false;
    }
}
