/*
 * visits targets and exposes the child visitors that operations may walk
 */
package com.apptimize;

public interface Visitor {
    Iterable<Visitor> getChildren();

    void visit(Target target);
}
