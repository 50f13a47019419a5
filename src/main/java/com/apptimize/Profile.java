/*
 * profile key with identity equality, since it overrides neither equals nor hashCode
 */
package com.apptimize;

public class Profile {
}
