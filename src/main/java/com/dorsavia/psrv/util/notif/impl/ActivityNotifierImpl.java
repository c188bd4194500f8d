/*
 * Creates activities with increasing ids, wraps them in ActivityManagerImpl and broadcasts their
 * events to registered listeners. Listener registration and event dispatch are posted to the
 * executor; new activities are announced at once, while updates and removals pass through a
 * per-activity ThrottledEvent driven by the timer. Start hooks, unlike listeners, run
 * synchronously on the thread that calls start.
 */
package com.dorsavia.psrv.util.notif.impl;

import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.fmk2.util.ThrowingFunction;
import com.dorsavia.fmk2.util.ThrowingRunnable;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.util.notif.Activity;
import com.dorsavia.psrv.util.notif.ActivityEvent;
import com.dorsavia.psrv.util.notif.ActivityListener;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.psrv.util.notif.ActivityNotifier;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.util.ExceptionUtils;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class ActivityNotifierImpl implements ActivityNotifier {
    private static final Log log = Logging.get(ActivityNotifierImpl.class);
    private final Executor queue;
    private final LLTimer timer;
    private final Vector<ActivityListener> listeners = new Vector<>();
    /**
     * Ids start at 1 and are unique per notifier; they key the throttle cache.
     */
    private final AtomicInteger counter = new AtomicInteger();
    private final Vector<Consumer<? super Activity>> hooks = new Vector<>();

    public ActivityNotifierImpl(Executor queue, LLTimer timer) {
        this.queue = queue;
        this.timer = timer;
    }

    @Override
    public void addListener(ActivityListener listener) {
        // Registration goes through the executor, the same path event delivery takes, instead of
        // touching the list directly.
        queue.execute(() -> listeners.add(listener));
    }

    /**
     * A start hook is a code executed on the caller thread immediately after an activity is started
     */
    public void addStartHook(Consumer<Activity> hook) {
        hooks.add(hook);
    }

    @Override
    public ActivityManager start(String format, Object... args) {
        // The name is used as a format string, so start(name) with no arguments still passes it
        // through String.format.
        ActivityImpl act = new ActivityImpl(counter.incrementAndGet(), String.format(format, args));
        // Hooks see the activity before its INSERT event is queued.
        hooks.forEach(h -> h.accept(act));
        fire(ActivityEvent.add(act));
        return new ActivityManagerImpl(this, act);
    }

    @Override
    public ActivityManager startProgress(int nbSteps, String format, Object... args) {
        // No start hooks run for activities started here.
        ActivityImpl act = new ActivityImpl(counter.incrementAndGet(), String.format(format, args)).setStepCount(nbSteps);
        fire(ActivityEvent.add(act));
        return new ActivityManagerImpl(this, act);
    }

    @Override
    public ActivityManager start(String name, ThrowingConsumer<ActivityManager> func) {
        // A failure inside func is logged and turned into a rejection but not rethrown; the
        // manager is returned either way.
        ActivityManager act = start(name);
        try {
            func.acceptThrows(act);
            act.success();
        } catch (Throwable e) {
            log.error(e);
            act.reject(e);
        }
        return act;
    }

    @Override
    public <T> T function(String name, ThrowingFunction<ActivityManager, T> func) {
        ActivityManager act = start(name);
        try {
            log.info(name);
            return func.apply(act);
        } catch (Throwable e) {
            act.reject(e);
            // The original throwable is rethrown as unchecked; the success call in finally leaves
            // the rejection in place.
            throw ExceptionUtils.asRuntime(e);
        } finally {
            act.success();
        }
    }

    @Override
    public void run(String name, ThrowingRunnable runnable) {
        ActivityManager act = start(name);
        try {
            log.info(name);
            runnable.run();
        } catch (Throwable e) {
            act.reject(e);
            throw ExceptionUtils.asRuntime(e);
        } finally {
            act.success();
        }
    }

    @Override
    public void run(String name, ThrowingConsumer<ActivityManager> runnable) {
        ActivityManager act = start(name);
        try {
            log.info(name);
            runnable.accept(act);
        } catch (Throwable e) {
            act.reject(e);
            throw ExceptionUtils.asRuntime(e);
        } finally {
            act.success();
        }
    }

    @Override
    public void remove(Activity act) {
        fire(ActivityEvent.delete(act));
    }

    @Override
    public void update(Activity act) {
        fire(ActivityEvent.update(act));
    }

    private void fire(ActivityEvent event) {
        queue.execute(() -> {
            // INSERT is delivered without delay; UPDATE and DELETE are coalesced per activity id.
            switch (event.getType()) {
                case DELETE:
                case UPDATE:
                    fireThrottled(event);
                    break;
                default:

                    fireNow(event);
                    break;
            }
        });
    }
    /**
     * One ThrottledEvent per activity id that has had an update or removal; the entry lives until
     * a DELETE for that id is delivered.
     */
    private final Map<Integer, ThrottledEvent> cache = new ConcurrentHashMap<>();

    private void fireThrottled(ActivityEvent event) {
        // The first event for an id creates its throttler and later ones only replace the pending
        // event, so a DELETE overwrites an undelivered update for the same activity.
        cache.computeIfAbsent(event.getActivity().getId(), id -> new ThrottledEvent(timer, this::fireNow)).update(event);
    }

    private void fireNow(ActivityEvent event) {
        // Dropping the entry on DELETE keeps the cache from growing with finished activities.
        if (event.getType() == ActivityEvent.Type.DELETE) cache.remove(event.getActivity().getId());
        // Delivery is queued as a separate task, so listeners run on the executor even when
        // fireNow is reached from the throttle timer.
        queue.execute(() -> {
            for (ActivityListener listener : listeners) {
                try {
                    listener.onNext(event);
                } catch (Exception e) {
                    log.error(e, e);
                }
            }
        });
    }
}
