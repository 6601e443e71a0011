package com.pelvera.controller;

/**
 * Thrown by DMXFile with a code that tells what failed; the README lists the codes.
 */
public class DevException extends Exception {
	private final int exceptionValue;

	public DevException(int exceptionValue) {
		super("DMXFile error " + exceptionValue);
		this.exceptionValue = exceptionValue;
	}

	public int getExceptionValue() {
		return exceptionValue;
	}
}
