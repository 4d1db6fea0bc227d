/*
 * Carries a return value out of nested node execution as an unchecked exception. Skipping stack
 * capture keeps each throw cheap, since one is thrown for every return.
 */
package com.norteren.ab.easy;

/**
 * Thrown by a Return node to unwind to the enclosing function call, carrying the returned value.
 * It is control flow, not an error, so no stack trace is filled in.
 */
public class ReturnException extends RuntimeException {
	private final Object value;

	public ReturnException(Object value) {
		super("return");
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public synchronized Throwable fillInStackTrace() {
		return this;
	}
}
