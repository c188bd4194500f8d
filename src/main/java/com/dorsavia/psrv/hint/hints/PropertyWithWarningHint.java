/*
 * Environment warning built from a PropWithWarn, using its toString as the id and storing it
 * through putPojo.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;

public class PropertyWithWarningHint extends Hint {

    public PropertyWithWarningHint (PropWithWarn data) {
        super(Type.PROPERTY_WARNING, Scope.ENVIRONMENT, data.toString(), Severity.WARNING);
        putPojo(data);
    }


}
