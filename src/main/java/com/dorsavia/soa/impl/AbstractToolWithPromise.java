/*
 * Adds an onReady promise that subclasses settle. fireReady completes the progress and resolves
 * the promise with this object, while onInitFailure rejects it and records the error in the
 * progress. The field is not final, so a subclass may replace it, and onReady() returns whichever
 * promise is current.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.SOAContext;

import java.util.function.Consumer;

/**
 * Represents classes providing a promise that resolves when it's ready.
 */
public class AbstractToolWithPromise<T> extends AbstractTool {
	private final static Log log = Logging
		.get(AbstractToolWithPromise.class);

	protected PromiseImpl<T> onReady = new PromiseImpl<T>();

	public AbstractToolWithPromise(SOAContext ctx) {
		super(ctx);
	}

	public Promise<T> onReady(Consumer<T> consumer) {
		return onReady().then(consumer::accept);
	}

	public Promise<T> onReady() {
		return onReady;
	}

	public boolean isReady(){
		return onReady.isResolved();
	}

	@SuppressWarnings("unchecked")
	protected void fireReady() {
		if (log.isDebugEnabled()) {
			log.debug("Firing ready: " + this);
		}
		if (progress != null) {
			progress.complete();
		}
		// The cast is unchecked; subclasses stand in for T themselves, as AbstractService also
		// assumes when it creates its manager.
		this.onReady.tryResolve((T) this);
	}

	protected void onInitFailure(Throwable t) {
		if (log.isDebugEnabled()) {
			log.debug(t, "Firing init failure: %s", this);
		}
		this.onReady.reject(t);
		if (progress != null) {
			progress.addError(t, true);
		}
	}
}
