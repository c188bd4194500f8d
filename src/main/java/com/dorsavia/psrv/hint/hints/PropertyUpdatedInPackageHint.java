/*
 * Environment warning for one property of a module instance whose package value differs between
 * the group's current and previous versions. It holds both values, the release notes, the
 * instance's container as processId and whether the property is in the adapter.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.psrv.hint.tool.Hint;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.ProcessGroup;
import com.dorsavia.psrv.repo.VersionedPackage;

public class PropertyUpdatedInPackageHint extends Hint {

    public PropertyUpdatedInPackageHint (Property<?> property, Object valueInPackage, Object previousValueInPackage, ModuleInstance instance, ProcessGroup grp, VersionedPackage vp, boolean inAdapter) {
        // The id is the type, instance id and property name joined by dots, plus "-adapter" when
        // inAdapter is set, so the two copies never share an id.
        super(Type.PROPERTY_UPDATED_IN_PKG, Scope.ENVIRONMENT, Type.PROPERTY_UPDATED_IN_PKG + "." + instance.getId() + "." + property.getName() + (inAdapter ? "-adapter" : ""), Severity.WARNING);
        put("instanceId", instance.getId());
        put("moduleName", instance.getModuleDependency().getName());

        put("packageId", instance.getPackageId());
        put("packageVersion", grp.getVersion());
        put("packagePreviousVersion", grp.getPreviousVersion());
        put("releaseNotes", vp.getReleaseNotes());

        put("property", property);
        put("valueInPackage", valueInPackage);
        put("previousValueInPackage", previousValueInPackage);

        put("processId", instance.getContainerId());

        put("inAdapter", inAdapter);
    }
}
