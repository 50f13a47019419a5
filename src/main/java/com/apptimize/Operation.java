/*
 * abstract operation that applies itself to a given Visitor
 */
package com.apptimize;

public abstract class Operation {
    public abstract void apply(Visitor visitor);
}
