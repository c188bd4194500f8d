package com.dorsavia.soa;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.progress.Progress;
import com.dorsavia.util.Disposeable;

/**
 * Base interface for typesafe api definition
 *
 * @param <T>
 */
public interface API<T extends API<T>> extends Disposeable {


    /**
     * get this apis context
     */
    SOAContext getContext();

    /**
     * get API's typed interface
     */
    Class<T> getInterface();

    /**
     * @return a promise which will be resolved when API is ready and unresolved when api depends on
     * other APIs which were disposed
     */
    Promise<T> onReady();

    /**
     * @return progress information
     */
    Progress getProgress();

    /**
     * check is API is ready
     */
    default boolean isReady() {
        // Ready means the onReady promise has resolved; it stays false while a dependency that was
        // disposed keeps that promise unresolved.
        return onReady().isResolved();
    }
}
