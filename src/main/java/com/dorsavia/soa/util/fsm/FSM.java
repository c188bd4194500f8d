/*
 * Event-driven state machine: rules are built fluently through fromState, receive and thenSwitch,
 * filed by addRule under each state they apply to, and evaluated when trigger posts the event to
 * the event queue. On the queue thread, rules under the null key are checked before those of the
 * current state, and a non-null result becomes the new state and is reported to the listener.
 * armTimeout schedules a delayed trigger on the timer that fires only if the state has not changed
 * since. Any later trigger, armTimeout or dispose call cancels that pending timeout.
 */
package com.dorsavia.soa.util.fsm;

import com.dorsavia.event.EventQueue;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.ListMap;
import com.dorsavia.util.Python;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

/**
 * Finite State Machine.
 */
public class FSM<S,E> implements Disposeable {
	
	private final LLTimer timer;
	private final EventQueue queue;
	private Log log = Logging.get(FSM.class);
	private ListMap<S,FSMRule<S,E>> rules = new ListMap<>();
	/**
	 * Volatile because it is written on the queue thread and read by state() from any thread.
	 */
	private volatile S state;
	private Task timeoutTask;
	private FSMListener<S, E> listener;
	private volatile boolean disposed;

	@SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
	public FSM(LLTimer timer, EventQueue queue, S startState) {
		this.timer = timer;
		this.queue = queue;
		state = startState;
	}
	
	public FSM<S,E> on(E event, S newState, Runnable action) {
		// A null fromState is wrapped into a one-element array holding null, which addRule files
		// under the null key, the same key used for rules valid in any state.
		return on(null, event, newState, action);
	}

	public FSM<S,E> on(E event, S newState, BiConsumer<E, Object> action) {
		return on(null, event, newState, action);
	}

	public FSM<S,E> on(S fromState, E event, S newState, Runnable action) {
		return fromState(fromState).receive(event).thenSwitch(newState, action);
	}

	public FSM<S,E> on(S fromState, E event, S newState, BiConsumer<E, Object> action) {
		return fromState(fromState).receive(event).thenSwitch(newState, action);
	}

	FSM<S, E> addRule(FSMRule<S, E> rule) {
		if (rule.matchesAnyState())
			rules.add(null, rule);
		else
			for (S s : rule.validStates)
				rules.add(s,rule);
		return this;
	}

	public void trigger(E event) {
		trigger(event, null);
	}
	
	public void trigger(E event, Object necessity) {
		// Cancelled on the calling thread before queuing, so any event, even one no rule handles,
		// disarms a pending timeout.
		clearTimeout();
		queue.invokeLater(() -> {
			S next = null;
			// rules valid in any state first, then those of the current state
			for (FSMRule<S, E> rule : getRules(null)) {
				// rule.trigger is evaluated for every rule in both lists, so the action of each
				// rule matching the event runs before the new state is assigned.
				next = Python.or(next, rule.trigger(event,necessity));
			}
			for (FSMRule<S, E> rule : getRules(state)) {
				next = Python.or(next, rule.trigger(event,necessity));
			}
			if (next != null) {
				S prev = state;
				state = next;
				if (log.isDebugEnabled())
					log.debug("%s ===== (%s) ====> %s", prev, event, next);
				if (listener != null)
					listener.onTransition(prev, state, event, necessity);
			}
			else if (log.isDebugEnabled())
				log.debug("Event %s ignored in state %s", event, state);
		});
	}
	
	private List<FSMRule<S,E>> getRules(S state) {
		List<FSMRule<S, E>> list = rules.getList(state);
		return list != null ? list : Collections.emptyList();
	}

	private void clearTimeout() {
		Dispose.dispose(timeoutTask);
	}

	public FSM<S,E> on(S fromState, E event, S newState) {
		return fromState(fromState).receive(event).thenSwitch(newState);
	}

	public void armTimeout(long time, S oldState, E event) {
		if (disposed)
			return;
		clearTimeout();
		timeoutTask = timer.scheduleIn(() -> queue.testInvokeLater(() -> {
			// Compared by reference; if another transition happened first, the timeout is dropped.
			if (state == oldState) {
				log.warn("Timeout(%sms) while in state %s. Triggering event %s", time, oldState, event);
				trigger(event);
			} else {
				if (log.isDebugEnabled())
					log.debug("Ignoring timeout: state = %s, no more %s", state, oldState);
			}
		}), time);
	}
	
	public S state() {
		return state;
	}

	public void setLogger(Log newLog) {
		this.log = Objects.requireNonNull(newLog);
	}

	@SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
	@Override
	public void dispose() throws Exception {
		disposed = true;
		clearTimeout();
		setListener(null);
	}

	@SafeVarargs
	public final FSMRule<S,E> fromState(S... validStates) {
		return new FSMRule<>(this, validStates);
	}

	public void setListener(FSMListener<S, E> listener) {
		this.listener = listener;
	}
}
