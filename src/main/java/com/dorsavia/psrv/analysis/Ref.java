/*
 * Base for the analysis references: a string id plus at most one error per ErrorType. Equality and
 * hashing use only the id. Subclasses decide what being orphaned means, and isReferenced is its
 * negation.
 */
package com.dorsavia.psrv.analysis;

import com.dorsavia.psrv.analysis.err.RepoError;

import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;

public abstract class Ref {
    protected final String id;
    /**
     * Keyed by error type, so adding a second error of the same type replaces the first.
     */
    protected final HashMap<ErrorType, RepoError> errors = new HashMap<>();

    public Ref(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public Collection<RepoError> getErrors() {
        return errors.values();
    }

    public void addError(RepoError error) {
        errors.put(error.getType(), error);
    }

    public abstract boolean isOrphan();

    public boolean isReferenced() {
        return !isOrphan();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Any Ref subclass passes this check, so refs of different kinds with the same id compare
        // equal.
        if (!(o instanceof Ref)) return false;
        Ref ref = (Ref) o;
        return id.equals(ref.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
