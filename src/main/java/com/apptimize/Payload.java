/*
 * empty payload type stored against an event name when events are tracked
 */
package com.apptimize;

public class Payload {
}
