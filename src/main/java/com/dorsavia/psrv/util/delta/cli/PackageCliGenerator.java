/*
 * Writes the package part of a generated CLI script. Uninstall commands for deleted packages come
 * first. Then each updated package gets a comment header, an install command if it is new, an
 * enable or disable command, and the commands for its changed processes, instances and deleted
 * process clones. Process and instance work goes to ProcessCliGenerator and InstanceCliGenerator
 * with the same buffer, options and zipper, so their lines land between this package's header and
 * the next one.
 */
package com.dorsavia.psrv.util.delta.cli;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.file.Zipper;
import com.dorsavia.psrv.util.delta.EnvDelta;
import com.dorsavia.psrv.util.delta.GenOptions;
import com.dorsavia.psrv.util.delta.PackageDelta;

class PackageCliGenerator {
    private final EnvDelta delta;
    private final StringBuilder out;
    private final GenOptions options;
    private final Zipper zip;

    PackageCliGenerator(EnvDelta delta, StringBuilder out, GenOptions options, Zipper zip) {
        this.delta = delta;
        this.out = out;
        this.options = options;
        this.zip = zip;
    }

    void genPackages() {
        delta.getPackages().getDeleted().forEach(this::removePackage);
        // Every update is generated in the INSTALL phase.
        delta.getPackages().getUpdated().forEach(pkg -> updatePackage(pkg, Phase.INSTALL));
    }

    private void updatePackage(PackageDelta pkg, Phase phase) {
        if(phase == Phase.INSTALL) {
            addHeader(pkg);
            if (pkg.isAdded()) {
                out.append("package install ").append(pkg.getPackageId());
                // groupId is written only when it differs from the package id.
                if (!pkg.getPackageId().equals(pkg.getGroupId())) {
                    out.append(" -groupId ").append(pkg.getGroupId());
                }
                Config installProps = pkg.getInstallProps();
                if (installProps != null && !installProps.isEmpty()) {
                    // Each install property becomes a separate " -prop" followed by the key and
                    // value that ConfigCliGenerator.appendKeyValue writes.
                    installProps.propertyNames().forEach(name -> {
                        out.append(" -prop");
                        ConfigCliGenerator.appendKeyValue(out, name, installProps);
                    });
                }
                out.append('\n');
            }
            // disable takes precedence if both flags are set; if neither is set, no line is
            // written.
            if (pkg.isDisabled()) {
                enableOrDisable(pkg, "disable");
            } else if (pkg.isEnabled()) {
                enableOrDisable(pkg, "enable");
            }
            // Within a package, process commands come before instance commands, and clone
            // deletions come last.
            pkg.getUpdatedProcesses().forEach(inst -> new ProcessCliGenerator(inst, out, options, zip).generate());
            pkg.getUpdatedInstances(phase).forEach(inst -> new InstanceCliGenerator(inst, out, options, zip).generate(phase));
            pkg.getDeletedProcessClones().forEach(id -> out.append("process -id ").append(id).append(" deleteDuplicate").append('\n'));
        }else{
            pkg.getUpdatedInstances(phase).forEach(inst -> new InstanceCliGenerator(inst, out, options, zip).generate(phase));
        }
    }

    private void addHeader(PackageDelta pkg) {
        // A blank line separates this header from earlier output, but none is written at the very
        // start of the buffer.
        if (out.length() > 0) {
            out.append('\n');
        }
        out.append("# ").append(pkg.getPackageId());
        Config props = pkg.getInstallProps();
        if (props != null && !props.isEmpty()) {
            out.append(" (");
            props.propertyNames().forEach(n -> out.append(n).append('=').append(props.getString(n)).append(' '));
            // Removes the trailing space after the last pair, e.g. "# pkg (a=1 b=2)"; the
            // non-empty check means at least one pair and its space were written.
            out.setLength(out.length() - 1);
            out.append(')');
        }
        out.append('\n');
    }

    private void enableOrDisable(PackageDelta pkg, String s) {
        out.append("package ").append(s).append(' ').append(pkg.getPackageId()).append(" -groupId ").append(pkg.getGroupId()).append('\n');
    }

    private void removePackage(PackageDelta pkg) {
        out.append("package uninstall ").append(pkg.getPackageId()).append(" -groupId ").append(pkg.getGroupId()).append('\n');
    }

}
