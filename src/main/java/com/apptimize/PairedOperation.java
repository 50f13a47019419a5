/*
 * Applies an operation to two targets: the same visitor visits first, then second, always in that
 * order.
 */
package com.apptimize;

public class PairedOperation extends Operation {
    protected Target first;
    protected Target second;

    public PairedOperation(Target first, Target second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void apply(Visitor visitor) {
        visitor.visit(this.first);
        visitor.visit(this.second);
    }}
