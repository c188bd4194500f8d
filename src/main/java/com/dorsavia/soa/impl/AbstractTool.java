/*
 * Base for components that carry a context, a progress tracker and a dispose hook. The context
 * must not be null at construction, and the progress starts as Initializing followed by the
 * class's simple name.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.fmk2.util.progress.ActiveStep;
import com.dorsavia.fmk2.util.progress.DefaultProgress;
import com.dorsavia.fmk2.util.progress.ProgressProvider;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.util.Disposeable;

import java.util.Objects;

/**
 * Represents classes with a context, a progress, and a dispose method.
 */
public class AbstractTool implements ProgressProvider, Disposeable {

	protected SOAContext ctx;
	protected final DefaultProgress progress;

	public AbstractTool(SOAContext ctx) {
		this.ctx = Objects.requireNonNull(ctx);
		this.progress = new DefaultProgress("Initializing "
			+ getClass().getSimpleName());
	}

	protected ActiveStep step(String description) {
		return progress.newStep(description);
	}

	@Override
	public DefaultProgress getProgress() {
		return progress;
	}

	public SOAContext getContext() {
		return ctx;
	}

	/**
	 * There is nothing to release at this level; AbstractService overrides it.
	 */
	@Override
	public void dispose() throws Exception {
	}
}
