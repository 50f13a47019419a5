package com.apptimize;

public class ChildrenOperation extends Operation {
    private final Target target;

    public ChildrenOperation(Target target) {
        this.target = target;
    }

    @Override
    public void apply(Visitor visitor) {
        boolean e = TraversalFlags.skip;
        for (Visitor v: visitor.getChildren()) {
            v.visit(target);
            if (e) {
                return;
            }
        }
    }
}
