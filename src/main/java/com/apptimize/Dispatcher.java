/*
 * receives an event together with the priority to dispatch it at
 */
package com.apptimize;

public interface Dispatcher {
    void dispatch(Event<?, ?> event, Priority priority);
}
