/*
 * Applies one Target to a visitor's children: each child returned by getChildren visits the same
 * target, in order. When the skip flag is set, it stops after the first child.
 */
package com.apptimize;

public class ChildrenOperation extends Operation {
    private final Target target;

    public ChildrenOperation(Target target) {
        this.target = target;
    }

    @Override
    public void apply(Visitor visitor) {
        boolean skip = TraversalFlags.skip;
        for (Visitor child: visitor.getChildren()) {
            child.visit(target);
            if (skip) {
                return;
            }
        }
    }
}
