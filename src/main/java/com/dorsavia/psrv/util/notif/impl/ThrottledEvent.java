/*
 * Coalesces a burst of events for one activity: each update stores the newest event and asks the
 * limiter to schedule a call, and shoot forwards whatever event is stored when it runs.
 */
package com.dorsavia.psrv.util.notif.impl;

import com.dorsavia.psrv.util.notif.ActivityEvent;
import com.dorsavia.timer.LLLimiter;
import com.dorsavia.timer.ll.LLTimer;

import java.util.function.Consumer;

public class ThrottledEvent {
        private final LLLimiter limiter;
        /**
         * Volatile so that shoot, whichever thread the limiter runs it on, reads the event written
         * by the latest update.
         */
        private volatile ActivityEvent event;
        private Consumer<ActivityEvent> sink;

        public ThrottledEvent(LLTimer timer, Consumer<ActivityEvent> sink) {
            this.sink=sink;
            limiter = new LLLimiter(timer, this::shoot);
        }

        private void shoot() {
            sink.accept(event);
        }

        public void update(ActivityEvent event) {
            this.event=event;
            limiter.invoke(300L);
        }
    }
