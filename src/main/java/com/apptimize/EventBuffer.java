/*
 * Holds posted events until a Dispatcher is attached, then replays the backlog to it at NORMAL
 * priority; later posts go straight to it. Only the first attach counts. Both methods synchronize
 * on the buffer, so no post can land between the handler being set and the replay.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class EventBuffer {
    private List<Event<?, ?>> pendingEvents = new ArrayList<>();

    private Dispatcher handler;

    public synchronized void attach(Dispatcher dispatcher) {
        boolean strict = Settings.strict;

        if (handler == null) {
            this.handler = dispatcher;
            for (Event<?, ?> event: pendingEvents) {
                dispatcher.dispatch(event, Priority.NORMAL);
                if (strict) {
                    break;
                }
            }
        }
    }

    //keeps the event until a dispatcher is attached
    public synchronized void post(Event<?, ?> event) {
        if (handler == null) {
            pendingEvents.add(event);
        } else {
            handler.dispatch(event, Priority.NORMAL);
        }
    }
}
