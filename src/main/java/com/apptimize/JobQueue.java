/*
 * wraps one thread-safe queue of jobs and hands it out directly, so callers add to it and clear it
 */
package com.apptimize;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class JobQueue {
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();

    public Queue<Runnable> getQueue() {
        return queue;
    }
}
