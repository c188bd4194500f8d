/*
 * One transition rule built in a fixed order: construct it with its valid states, set the event
 * with receive, then call a thenSwitch variant, which stores the target and registers the rule
 * with its FSM. Setting the event or the target twice throws IllegalStateException.
 */
package com.dorsavia.soa.util.fsm;

import com.dorsavia.util.Empty;
import com.dorsavia.util.Python;

import java.util.Arrays;
import java.util.function.BiConsumer;

public class FSMRule<S,E> {
	
	private final FSM<S,E> fsm;
	final S[] validStates;
	private E event;
	private S next;
	private Runnable action;
	private BiConsumer<E, Object> eventAction;
	
	@SafeVarargs
	public FSMRule(FSM<S,E> fsm, S... states) {
		this.fsm = fsm;
		validStates = states;
	}
	
	public FSMRule<S,E> receive(E event) {
		if (this.event != null)
			throw new IllegalStateException("Event "+event+"already set");
		this.event = event;
		return this;
	}
	
	public FSM<S,E> thenSwitch(S newState, Runnable action) {
		if (next != null)
			throw new IllegalStateException("Action already set");
		this.action = action;
		next = newState;
		return fsm.addRule(this);
	}
	
	public FSM<S, E> thenSwitch(S newState) {
		if (next != null)
			throw new IllegalStateException("Action already set");
		next = newState;
		return fsm.addRule(this);
	}

	public FSM<S, E> thenSwitch(S newState, BiConsumer<E, Object> action) {
		if (next != null)
			throw new IllegalStateException("Action already set");
		this.eventAction = action;
		next = newState;
		return fsm.addRule(this);
	}
	
	public boolean matchesAnyState() {
		return validStates == null || validStates.length==0;
	}

	public S trigger(E event, Object necessity) {
		// Events are matched by reference, so triggers must pass the same instance the rule was
		// built with, such as an enum constant.
		if (event == this.event) {
			if (action != null)
				action.run();
			else if (eventAction != null)
				eventAction.accept(event, necessity);
			// A rule built with a null target runs its action but returns null, so on its own it
			// causes no transition.
			return next;
		}
		return null;
	}

	@Override
	public String toString() {
		return "FSMRule{" +
				"event=" + event +
				", next=" + next +
				", action=" + action +
				", validStates=" + Arrays.toString(Python.or(validStates, Empty.OBJECT_ARRAY)) +
				'}';
	}
}
