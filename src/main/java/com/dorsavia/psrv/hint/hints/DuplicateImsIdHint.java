/*
 * Environment blocker with a fixed id, the type's name, holding the whole map of duplicates under
 * "imsIds" however many entries it has.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;

import java.util.List;
import java.util.Map;

public class DuplicateImsIdHint extends Hint {
    public DuplicateImsIdHint (Map<String, List<String>> dupes) {
        super(Type.DUPLICATE_IMS_ID, Scope.ENVIRONMENT, Type.DUPLICATE_IMS_ID.name(), Severity.BLOCKER);
        put("imsIds", dupes);
    }
}
