/*
 * Classifies process kinds and tells which groups each belongs to: template, clone, container,
 * GUI, task, plugin and host-bound. It also tells whether a kind takes part in start-all and in
 * scheduling. clone maps each cloneable kind to the kind its copies get.
 */
package com.dorsavia.psrv.repo;

public enum ProcessType {

    JAVA_GENERIC,
    JAVA_TEMPLATE,
    JAVA_CLONE,
    CONTAINER,
    GUI_CONTAINER,
    GUI_CONTAINER_TEMPLATE,
    GUI_CONTAINER_CLONE,
    CONTAINER_TEMPLATE,
    CONTAINER_CLONE,
    PLUGIN_CONTAINER,
    TASK_CONTAINER_TEMPLATE,
    TASK_CONTAINER_CLONE,
    CONTAINER_BACKUP,
    SUPER_PROCESS,
    UNKNOWN;

    public boolean isContainer() {
        // Counts the plain, clone, backup and super kinds plus CONTAINER_TEMPLATE, but not
        // GUI_CONTAINER_TEMPLATE, TASK_CONTAINER_TEMPLATE or PLUGIN_CONTAINER.
        return this == CONTAINER_CLONE || this == CONTAINER_TEMPLATE || this == CONTAINER_BACKUP
                || this == CONTAINER || this == GUI_CONTAINER || this == SUPER_PROCESS
                || this == GUI_CONTAINER_CLONE || this == TASK_CONTAINER_CLONE;
    }

    public boolean isClone() {
        return this == CONTAINER_CLONE || this == JAVA_CLONE || this == GUI_CONTAINER_CLONE || this == CONTAINER_BACKUP;
    }

    public boolean isCloneable() {
        // Every template plus PLUGIN_CONTAINER, which is exactly the set that clone() accepts.
        return isTemplate() || this == PLUGIN_CONTAINER;
    }

    public boolean isTemplate() {
        return this == CONTAINER_TEMPLATE || this == JAVA_TEMPLATE || this == GUI_CONTAINER_TEMPLATE || this == TASK_CONTAINER_TEMPLATE;
    }

    public boolean isIncludedInStartAll() {
        // Tasks are left out here but kept in scheduling below; for example, TASK_CONTAINER_CLONE
        // is not started by start-all yet is still scheduled.
        return !isTemplate() && !isGUI() && !isTask() && !isPlugin();
    }

    public boolean isPlugin() {
        return this == PLUGIN_CONTAINER;
    }

    public boolean isIncludedInScheduling() {
        return !isTemplate() && !isGUI() && !isPlugin();
    }

    public boolean isHostBound() {
        return this == CONTAINER_CLONE || this == JAVA_CLONE || this == TASK_CONTAINER_CLONE
                || this == CONTAINER_BACKUP || this == SUPER_PROCESS || this == JAVA_GENERIC || this == CONTAINER;
    }

    public boolean isTask() {
        return this == TASK_CONTAINER_TEMPLATE || this == TASK_CONTAINER_CLONE;
    }

    public boolean isGUI() {
        return this == GUI_CONTAINER_CLONE || this == GUI_CONTAINER || this == GUI_CONTAINER_TEMPLATE;
    }

    public static ProcessType clone(ProcessType type) {

        // Templates map to their clone kind and PLUGIN_CONTAINER maps to itself; any other kind,
        // clones included, throws IllegalArgumentException, and a null type throws
        // NullPointerException at the switch.
        switch (type) {
            case CONTAINER_TEMPLATE:
                return CONTAINER_CLONE;
            case JAVA_TEMPLATE:
                return JAVA_CLONE;
            case GUI_CONTAINER_TEMPLATE:
                return GUI_CONTAINER_CLONE;
            case PLUGIN_CONTAINER:
                return PLUGIN_CONTAINER;
            case TASK_CONTAINER_TEMPLATE:
                return TASK_CONTAINER_CLONE;
            default:
                throw new IllegalArgumentException("Only TEMPLATE and GUI processes can be cloned");
        }
    }
}
