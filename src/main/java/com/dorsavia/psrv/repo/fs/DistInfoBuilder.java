/*
 * Reads a distribution-info XML element into a DistInfoImpl. The root takes its "id" and its
 * "version" attribute, with "?" when the version is absent, and passes null for the second
 * constructor argument. A child "distribution" element sets release and name on that same object,
 * and every other child is skipped through NullBuilder.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.ixs.parse.IXSBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;
import com.dorsavia.ixs.parse.LightBuilder;
import com.dorsavia.ixs.parse.builders.NullBuilder;
import com.dorsavia.psrv.repo.DistInfoImpl;

public class DistInfoBuilder extends LightBuilder<DistInfoImpl> {

    /**
     * Holds no state, so a single instance is shared by all parses.
     */
    private static final DistBuilder DIST_BUILDER = new DistBuilder();

    @Override
    public DistInfoImpl init(IXSReadContext ctx) throws Exception {
        return new DistInfoImpl(ctx.getAttribute("id"), null, ctx.getAttribute("version", "?"));
    }

    @Override
    public IXSBuilder<?> getSubBuilder(IXSReadContext context, String name) {
        if (name.equals("distribution")) return DIST_BUILDER;
        return NullBuilder.INSTANCE;
    }

    private static class DistBuilder extends LightBuilder<String> {

        @Override
        public String init(IXSReadContext ctx) throws Exception {
            // Level 1 is the enclosing DistInfoImpl. The cast holds only because DistBuilder is
            // reached solely as DistInfoBuilder's sub-builder.
            DistInfoImpl info = (DistInfoImpl) ctx.getParentObject(1);
            info.setRelease(ctx.getAttribute("release", null));
            info.setName(ctx.getAttribute("name", null));
            return ""; //dummy value, not null but unused
        }

        @Override
        public IXSBuilder<?> getSubBuilder(IXSReadContext context, String name) {
            return NullBuilder.INSTANCE;
        }
    }
}
