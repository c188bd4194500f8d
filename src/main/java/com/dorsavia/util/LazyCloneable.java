package com.dorsavia.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A class that implements Lazy Copy On Write.
 * Subclasses must call either:<ul>
 * <li> {@link #prepareClone(LazyCloneable)} when cloning an instance</li>
 * <li> {@link #beforeWrite()} before performing any write on the class</li>
 * </ul>
 */
public abstract class LazyCloneable {

    /**
     * Counter shared by every instance holding the same state. Null means this instance owns its
     * state alone.
     */
    protected AtomicInteger sharedReferences;
    private boolean cloning;

    protected void prepareClone(LazyCloneable clone) {
        if (sharedReferences == null) {
            // we are currently referenced 2 times: clone and this instance.
            sharedReferences = new AtomicInteger(2);
        }
        else {
            // state is already shared: one more reference
            sharedReferences.incrementAndGet();
        }
        clone.sharedReferences = sharedReferences;
    }

    protected void beforeWrite() {
        // The cloning flag keeps writes made by cloneState() itself from starting another copy.
        if (!cloning && sharedReferences != null) {
            testCloneState();
        }
    }

    protected void reset() {
        if (sharedReferences != null) {
            // Still shared, so the reference is dropped without touching the state the others keep
            // using.
            if (sharedReferences.get() > 1) {
                resetState();
                sharedReferences.decrementAndGet();
                sharedReferences = null; // allow reuse
            }
            else {
                sharedReferences = null;
                clearState();
            }
        }
        else {
            clearState();
        }
    }

    private void testCloneState() {
        // The last holder sees a count of 1 and writes in place without copying.
        if (!cloning && sharedReferences.get() > 1) {
            cloning = true;
            cloneState();
            cloning = false;
            sharedReferences.decrementAndGet();
        } // else, we are the only ones left, we can write.
        // in any case, we should allow reuse.
        sharedReferences = null;
    }

    /**
     * Must copy its internal state(s)
     */
    protected abstract void cloneState();

    /**
     * Must just reset internal state(s), without performing any clone
     */
    protected abstract void resetState();

    /**
     * Must just clear internal state(s)
     */
    protected abstract void clearState();
}
