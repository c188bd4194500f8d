package com.dorsavia.psrv.repo.impl;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Container for code that is called when later an instance save occurs.
 * @param <T> instance type
 */
public class OnSaveTool<T> {

    private static final Log log = Logging.get(OnSaveTool.class);

    private final ArrayList<Consumer<T>> onSave = new ArrayList<>();

    public <U extends T> U onSave(Consumer<T> run) {
        onSave.add(run);
        // Unchecked cast. The caller must ask for U as the real subclass of this tool, or a
        // ClassCastException is thrown where the result is used.
        return (U) this;
    }

    public void fireOnSave() {
        // The tool itself is passed as the source, so this only works when the subclass is a T.
        fireOnSave((T)this);
    }

    public void fireOnSave(T source) {
        // Having no listener is only logged. Nothing is thrown.
        if (onSave.isEmpty())
            log.warn("No onSave() listener in %s", getClass().getSimpleName());
        onSave.forEach(t -> t.accept(source));
    }

}
