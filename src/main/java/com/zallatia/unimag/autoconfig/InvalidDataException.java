/*
 * A checked exception built from a message, a cause, or both, each handed unchanged to Exception.
 */
package com.zallatia.unimag.autoconfig;

public class InvalidDataException extends Exception {

	private static final long serialVersionUID = -3953992462015471341L;

	public InvalidDataException(String msg) {
		super(msg);
	}
	
	public InvalidDataException(String msg, Throwable t) {
		super(msg, t);
	}
	
	public InvalidDataException(Throwable t) {
		super(t);
	}
	
}
