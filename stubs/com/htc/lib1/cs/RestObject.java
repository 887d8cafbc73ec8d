/*
 * Stand-in for the account library's base of REST reply objects (outside library).
 */
package com.htc.lib1.cs;

public abstract class RestObject {
    /** Whether the reply holds what it must. */
    public abstract boolean isValid();
}
