/*
 * Stand-in for the account library's error of a failed regions lookup (outside library).
 */
package com.htc.lib1.cs.account;

public class GetRegionsFailedException extends Exception {
    public GetRegionsFailedException(String message) {
        super(message);
    }
}
