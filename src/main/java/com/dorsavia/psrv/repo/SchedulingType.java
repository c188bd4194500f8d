/*
 * Lists scheduling modes, where the four deprecated values are legacy forms of ON and OFF. The
 * class offers a one-step migration of AUTO and a full collapse to ON or OFF, and isEnabled reads
 * through the full collapse.
 */
package com.dorsavia.psrv.repo;

import java.util.Optional;

public enum SchedulingType {

    /**
     * @deprecated just mapped to OFF
     */
    @Deprecated
    DISABLED,
    /**
     * @deprecated just mapped to OFF
     */
    @Deprecated
    MANUAL,
    /**
     * @deprecated just mapped to ON
     */
    @Deprecated
    OVERRIDE,
    /**
     * @deprecated just mapped to OVERRIDE
     */
    @Deprecated
    AUTO,
    ON,
    OFF;

    /**
     * Only AUTO changes here, becoming OVERRIDE. Every other value gives an empty Optional.
     */
    public Optional<SchedulingType> migrate() {
        SchedulingType fixed = this;
        if (this == AUTO) {
            fixed = OVERRIDE;
        }
        if (fixed != this) {
            return Optional.of(fixed);
        } else {
            return Optional.empty();
        }
    }

    /**
     * DISABLED and MANUAL become OFF, while AUTO and OVERRIDE become ON. ON and OFF are already
     * final, so they give an empty Optional.
     */
    public Optional<SchedulingType> fullMigrate() {
        SchedulingType fixed = this;
        switch (this) {
            case DISABLED:
            case MANUAL:
                fixed = OFF;
                break;
            case AUTO:
            case OVERRIDE:
                fixed = ON;
                break;
        }
        if (fixed != this) {
            return Optional.of(fixed);
        } else {
            return Optional.empty();
        }
    }

    /**
     * For example, AUTO migrates to ON and gives true, while OFF has no migration, falls back to
     * itself and gives false.
     */
    public boolean isEnabled() {
        return fullMigrate().orElse(this) == ON;
    }
}
