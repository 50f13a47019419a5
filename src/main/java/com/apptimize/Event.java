/*
 * empty generic event type passed to a Dispatcher with a priority
 */
package com.apptimize;

public class Event<S, T> {
}
