/*
 * Read-only view of a front end described by a Config. Each getter looks up its string property in
 * the wrapped Config on every call. asConfig hands back that same instance rather than a copy, so
 * later changes to it show through the getters.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.StringPty;
import com.dorsavia.soa.FrontEndInfo;

public class FrontEndInfoImpl implements FrontEndInfo {
    public interface S {
        StringPty FRONT_END_CLASS = P.str("frontEndClass");
        StringPty CLIENT_FACTORY_CLASS = P.str("clientFactoryClass");
        StringPty GATEWAY_ID = P.str("gatewayId");
    }

    private final Config c;

    public FrontEndInfoImpl(Config c) {
        this.c = c;
    }

    @Override
    public String getFrontEndClass() {
        return S.FRONT_END_CLASS.get(c);
    }

    @Override
    public String getClientFactoryClass() {
        return S.CLIENT_FACTORY_CLASS.get(c);
    }

    @Override
    public String getGatewayId() {
        return S.GATEWAY_ID.get(c);
    }

    @Override
    public Config asConfig() {
        return c;
    }

    @Override
    public String toString() {
        // Only the client factory class is shown.
        return String.format("FrontEndInfo[%s]",getClientFactoryClass());
    }



}
