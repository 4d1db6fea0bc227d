/*
 * Unchecked Error that wraps another throwable as its cause.
 */
package com.norteren.ab.easy;

public class ReportedException extends Error {
    public ReportedException( Throwable cause ) {
        super( cause );
    }
}
