/*
 * Declares an empty class with no fields or methods.
 */
package com.htc.store.sdk.uranus;

public class UserRank {
}
