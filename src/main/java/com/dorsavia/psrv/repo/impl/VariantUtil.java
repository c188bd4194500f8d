/*
 * Reads, adds and removes "variant" child nodes of a Config, identified by their name property.
 * Lookups wrap each node in CfgVariant, and addVariant keeps the nodes unique by name and sorted
 * by name.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.repo.Variant;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

public class VariantUtil {

    public static Collection<String> getVariantNames(Config c) {
        return c.getNodes("variant").stream().map(cfg -> cfg.getString("name")).collect(Collectors.toList());
    }

    public static Collection<Variant> getVariants(Config c) {
        return c.getNodes("variant").stream().map(CfgVariant::new).collect(Collectors.toList());
    }

    /**
     * With strict set, an unknown name throws NoSuchElementException; otherwise null is returned.
     * A null name throws NullPointerException once any variant node exists.
     */
    public static Variant getVariant(String name, Config c, boolean strict) {
        Optional<CfgVariant> found = c.getNodes("variant").stream()
                .map(CfgVariant::new)
                .filter(var -> name.equals(var.getName()))
                .findAny();
        return strict ? found.orElseThrow(() -> new NoSuchElementException("Unknown variant: " + name)) : found.orElse(null);
    }

    public static void addVariant(Variant variant, Config cfg) {
        // Add the new variant, eliminating any prior variant with same name and sort them.
        List<Config> list = cfg.getNodes("variant");
        // All variant nodes are detached here and re-added from the list below in sorted order, so
        // the config ends up holding exactly the sorted list.
        cfg.removeNodes("variant");
        list.removeIf(t -> variant.getName().equals(t.get(S.Variant.NAME)));
        list.add(variant.asConfig());
        list.sort(Comparator.comparing(a -> a.get(S.Variant.NAME)));
        list.forEach(t -> cfg.addNode("variant", t));
    }

    public static void deleteVariant(String name, Config cfg) {
        cfg.removeNodeMatching("variant", Configs.create(S.Variant.NAME, name));
    }
}
