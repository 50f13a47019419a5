package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class EventBuffer {
    private List<Event<?, ?>> listeners = new ArrayList<>();

    private Dispatcher handler;

    public synchronized void attach(Dispatcher dispatcher) {
        boolean d = Settings.strict;

        if (handler == null) {
            this.handler = dispatcher;
            for (Event<?, ?> bus: listeners) {
                dispatcher.dispatch(bus, Priority.NORMAL);
                if (d) {
                    break;
                }
            }
        }
    }

    //keeps the event until a dispatcher is attached
    public synchronized void post(Event<?, ?> event) {
        if (handler == null) {
            listeners.add(event);
        } else {
            handler.dispatch(event, Priority.NORMAL);
        }
    }
}
