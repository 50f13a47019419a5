/*
 * checks how operations drive visitors, and how EventBuffer holds events posted before a
 * dispatcher is attached
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OperationTest {
    private final List<Object> seen = new ArrayList<>();

    /**
     * builds a visitor that logs its name and each target it visits into seen
     */
    private Visitor visitor(final String name, final Visitor... children) {
        return new Visitor() {
            public Iterable<Visitor> getChildren() {
                return Arrays.asList(children);
            }

            public void visit(Target target) {
                seen.add(name);
                seen.add(target);
            }
        };
    }

    @Test
    public void operationsVisitTheirTargets() {
        Target first = new Target() { };
        Target second = new Target() { };
        // both targets go to the same visitor, first and then second
        new PairedOperation(first, second).apply(visitor("v"));
        assertEquals(Arrays.asList("v", first, "v", second), seen);

        seen.clear();
        // only the children visit the target, in order; the parent itself logs nothing
        new ChildrenOperation(first).apply(visitor("parent", visitor("a"), visitor("b")));
        assertEquals(Arrays.asList("a", first, "b", first), seen);
    }

    @Test
    public void eventBufferDispatchesEarlyEventsOnAttach() {
        Event<?, ?> early1 = new Event<>();
        Event<?, ?> early2 = new Event<>();
        Event<?, ?> late = new Event<>();
        EventBuffer buffer = new EventBuffer();
        buffer.post(early1);
        buffer.post(early2);
        // attaching dispatches the two held events in the order they were posted, each at NORMAL
        buffer.attach(new Dispatcher() {
            public void dispatch(Event<?, ?> event, Priority priority) {
                seen.add(event);
                seen.add(priority);
            }
        });
        buffer.post(late);
        // a second attach does not redirect events; the later post still reaches only the first
        // dispatcher
        buffer.attach(new Dispatcher() {
            public void dispatch(Event<?, ?> event, Priority priority) {
                seen.add("second dispatcher");
            }
        });
        buffer.post(late);
        assertEquals(Arrays.asList(early1, Priority.NORMAL, early2, Priority.NORMAL, late, Priority.NORMAL,
                late, Priority.NORMAL), seen);
    }
}
