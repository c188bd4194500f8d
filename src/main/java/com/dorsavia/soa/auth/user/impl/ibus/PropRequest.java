/*
 * Request body carrying Property definitions; Jackson uses the no-argument constructor and then
 * fills properties through the public field or setter.
 */
package com.dorsavia.soa.auth.user.impl.ibus;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.dorsavia.fmk2.util.cfg.Property;

public class PropRequest {

    public Property[] properties;

    @JsonCreator
    public PropRequest() {
    }

    public PropRequest(Property[] properties) {
        this.properties = properties;
    }

    public void setProperties(Property[] properties) {
        this.properties = properties;
    }
}
