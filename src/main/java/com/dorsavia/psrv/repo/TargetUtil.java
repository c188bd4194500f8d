/*
 * Decides whether a plugin composite instance should attach to a target instance, and whether it
 * can. Explicit lists in both sides' packaging info are checked first, in a fixed order:
 * incompatible, then unplugged, then plugged. Only after that do the plugin module's ModuleTargets
 * get matched against the target's features. A target is compatible when it has a feature of the
 * target's type and none of its excluded types. The canTarget forms skip the unplugged and plugged
 * lists and the plug-by-default flags.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.psrv.api.ModuleFeature;
import com.dorsavia.psrv.api.ModuleTarget;

import java.util.Collection;
import java.util.Set;

public interface TargetUtil {

    /**
     * Incompatibility wins over an explicit plug, so a module that is both plugged and
     * incompatible is rejected.
     */
    static boolean shouldTarget(CompositeInstance plugin,
                                CompositeInstance target,
                                boolean checkTargetIsClone){
        InstancePkgInfo pi = plugin.getPackagingInfo();
        InstancePkgInfo ti = target.getPackagingInfo();
        final String targetName = target.getModule().getName();
        final String pluginName = plugin.getModule().getName();
        // t holds the plugin's incompatible list and is checked against the target name, while p
        // holds the target's list and is checked against the plugin name. Either side can veto.
        Set<String> t = pi.getIncompatibleModules();
        Set<String> p = ti.getIncompatibleModules();
        // processing incompatibles
        if (t.contains(targetName) || p.contains(pluginName))
            return false;
        // processing unplugged
        if (pi.getUnpluggedModules().contains(targetName) || ti.getUnpluggedModules().contains(pluginName))
            return false;
        // processing plugged
        if (pi.getPluggedModules().contains(targetName) || ti.getPluggedModules().contains(pluginName))
            return true;
        // Reached only when no list names the other module. With checkTargetIsClone set, a target
        // that is not a clone is rejected before any feature matching.
        return (!checkTargetIsClone || target.getType().isClone()) && shouldTargetInstance(plugin.getModule(),
                target.getModule(), target, pi.isPluggedByDefault());
    }

    /**
     * A module that is itself a plugin never receives plugins. The first compatible ModuleTarget
     * decides the result: its own plug-by-default flag if set, otherwise the caller's default.
     * Later targets are not consulted.
     */
    static boolean shouldTargetInstance(VersionedModule plugin,
                                        VersionedModule module,
                                        CompositeInstance targetInstance,
                                        boolean plugByDefault){
        if(!module.isPlugin()){
            for(ModuleTarget target : plugin.getModuleTargets()) {
                if(isCompatible(module, target, targetInstance)){
                    if(target.isPlugByFlagSet()){
                        return target.isPlugByDefault();
                    } else {
                        return plugByDefault;
                    }
                }
            }
        }
        return false;
    }

    static boolean isCompatible(VersionedModule module,
                                ModuleTarget target,
                                CompositeInstance targetInstance){
        // The instance's features take precedence, and the module's declared features are used
        // only when no instance is given.
        final Collection<ModuleFeature> features = targetInstance != null ? targetInstance.getFeatures() : module.getFeatures();
        return isCompatible(target, features);
    }

    /**
     * For example, a target of type "web" excluding "batch" matches the features {web} but not
     * {web, batch}, and it does not match {batch} at all.
     */
    static boolean isCompatible(ModuleTarget target, Collection<ModuleFeature> features){
        if(!features.stream().anyMatch(f -> f.getType().equals(target.getType()))){
            return false;
        }
        for(String unless : target.getExcludedTargets()){
            if(features.stream().anyMatch(f -> f.getType().equals(unless))){
                return false;
            }
        }
        return true;
    }

    /**
     * Check if the module can be a plugin for this target instance.
     *
     * @param plugin the potential plugin
     * @param module the target module
     * @return true if the plugin module targets the target
     */
    static boolean canTarget(VersionedModule plugin, VersionedModule module,
                             CompositeInstance targetInstance){
        for(ModuleTarget target : plugin.getModuleTargets()) {
            if(isCompatible(module, target, targetInstance)){
               return true;
            }
        }
        return false;
    }

    /**
     * Applies the same two-way incompatible-list test that shouldTarget runs first.
     */
    static boolean isIncompatible(CompositeInstance plugin, CompositeInstance target) {
        InstancePkgInfo pi = plugin.getPackagingInfo();
        InstancePkgInfo ti = target.getPackagingInfo();
        final String targetName = target.getModule().getName();
        final String pluginName = plugin.getModule().getName();
        Set<String> t = pi.getIncompatibleModules();
        Set<String> p = ti.getIncompatibleModules();
        // processing incompatibles
        return t.contains(targetName) || p.contains(pluginName);
    }

    /**
     * Unlike shouldTarget, this ignores the unplugged and plugged lists and the plug flags. It
     * also does not reject plugin modules as targets.
     */
    static boolean canTarget(CompositeInstance plugin, CompositeInstance target) {
        if(isIncompatible(plugin, target)) {
            return false;
        }
        return canTarget(plugin.getModule(), target.getModule(), target);
    }
}
