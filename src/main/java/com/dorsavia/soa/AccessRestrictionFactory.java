package com.dorsavia.soa;

import com.dorsavia.fmk2.util.cfg.Config;

import java.util.Collection;
import java.util.stream.Stream;

public interface AccessRestrictionFactory extends API<AccessRestrictionFactory> {


    /**
     * @return the AccessRestrictionFactory API of the context, added if not yet present
     */
    static AccessRestrictionFactory get(SOAContext context) {
        // Looks up and registers in one step, so callers need not check whether the API was
        // already added.
        return context.getOrAddAPI(AccessRestrictionFactory.class);
    }

    /**
     * parses all underlying restriction configs
     */
    Collection<AccessRestriction> parseRestrictions(Stream<Config> restrictions);
}
