/*
 * Composite instance backed by the repository, adding setters for key, id prefix, module org,
 * schemas and packaging info, and updates for the module and adapter.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaModifier;

public interface RepoInstance extends CompositeInstance {

    @Override
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    boolean isDev();

    void setSchemaModifier(SchemaModifier sm);

    void setProcessSchema(Schema s);

    void setKey(String key);

    void setPackagingInfo(InstancePkgInfo packagingInfo);

    void setModuleOrg(String moduleOrg);

    void updateModule(VersionedModule mod);

    void updateAdapter(VersionedModule vm);

    void setIdPrefix(String idPrefix);

    @JsonInclude(JsonInclude.Include.NON_NULL)
    String getIdPrefix();

    @Override
    public default RepoInstance copy()
    {
        // Overrides copy to always throw IllegalStateException naming this instance, so a
        // repository instance is never copied through this method.
        throw new IllegalStateException("Not editable: " + this);
    }
}
