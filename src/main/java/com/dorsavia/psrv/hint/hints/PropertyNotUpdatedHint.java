/*
 * Environment warning for one property of a module instance. It compares the package's current and
 * previous values with the value set in the environment, along with the group's current and
 * previous versions, the release notes and the instance's container as processId.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.psrv.hint.tool.Hint;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.ProcessGroup;
import com.dorsavia.psrv.repo.VersionedPackage;

public class PropertyNotUpdatedHint extends Hint {
    public PropertyNotUpdatedHint (Property<?> property, Object valueInPackage, Object previousValueInPackage, String inEnv, ModuleInstance instance, ProcessGroup grp, VersionedPackage vp, boolean inAdapter) {
        // The id joins the type, instance id and property name with dots and adds "-adapter" when
        // inAdapter is set, so the adapter and plain copies of a property get separate ids.
        super(Type.PROPERTY_NOT_UPDATED, Scope.ENVIRONMENT, Type.PROPERTY_NOT_UPDATED + "." + instance.getId() + "." + property.getName() + (inAdapter ? "-adapter" : ""), Severity.WARNING);
        put("instanceId", instance.getId());
        put("moduleName", instance.getModuleDependency().getName());

        put("packageId", instance.getPackageId());
        put("packageVersion", grp.getVersion());
        put("packagePreviousVersion", grp.getPreviousVersion());
        put("releaseNotes", vp.getReleaseNotes());

        put("property", property);
        put("valueInPackage", valueInPackage);
        put("previousValueInPackage", previousValueInPackage);

        put("inAdapter", inAdapter);

        // The environment value arrives as a String, while the package values stay as objects.
        put("valueInEnv", inEnv);

        put("processId", instance.getContainerId());
    }
}
