/*
 * Builds an environment-scope hint for a required package that one package needs but is missing.
 * It stores the requiring and required names, the strict flag and the candidate names.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;

import java.util.Collection;

public class RequiredPackageMissing extends Hint {

    public RequiredPackageMissing(String requiring, String required, boolean strictly, Collection<String> candidates) {
        // The key joins the type, the requiring name and the required name. The strict flag picks
        // the severity: true gives BLOCKER, false gives SUGGESTION.
        super(Type.PACKAGE_MISSING, Scope.ENVIRONMENT, Type.PACKAGE_MISSING + "-" + requiring + "-" + required, strictly ? Severity.BLOCKER : Severity.SUGGESTION);
        put("strictly", strictly);
        put("requiring", requiring);
        put("required", required);
        setCandidates(candidates);
    }

    /**
     * Overwrites the "candidates" entry, so the candidates can be replaced after construction
     * without rebuilding the hint.
     */
    public void setCandidates(Collection<String> candidates) {
        put("candidates", candidates);
    }
}
