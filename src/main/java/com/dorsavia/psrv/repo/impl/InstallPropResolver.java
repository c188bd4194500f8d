/*
 * Expands "${install.*}" placeholders in text from a Config of install properties, either through
 * the static evaluate helper or as a ConfigInspector applied to property values. resolve returns
 * the install value for an "install." key that is set; for any other key it rebuilds the
 * placeholder, with its default if one is given, so that text is left as written.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigInspector;
import com.dorsavia.ixs.parse.AbstractVariableResolver;

public class InstallPropResolver extends AbstractVariableResolver implements ConfigInspector {
    private final Config installProps;

    public InstallPropResolver(Config installProps) {
        this.installProps = installProps;
    }

    /**
     * all-in-one static utility method. Can not be used as inspector
     */
    public static String evaluate(String val, Config installProps) {
        if (val == null)
            return null;
        if (installProps == null)
            return val;
        // Skips building a resolver when no install placeholder occurs in the text.
        if (val.contains("${install."))
            val = new InstallPropResolver(installProps).evaluate(val);
        return val;
    }

    @Override
    public String evaluate(String text) {
        if (text == null)
            return null;
        return super.evaluate(text);
    }

    @Override
    public String resolve(String key, String def) {
        if (key.startsWith("install.")) {
            // Strips the 8-character "install." prefix, so "install.port" looks up "port".
            String var = key.substring(8);
            if (installProps.isSet(var))
                return installProps.getString(var, def);
        }
        return def == null ? '$' + "{" + key + "}" : '$' + "{" + key + '=' + def + '}';
    }

    @Override
    public String inspect(String property, String value) {
        return evaluate(value);
    }
}
