package com.zallatia.unimag.autoconfig;

/*
 * This exception will be thrown when the configuration tuning needs to
 * start over with a different set of base parameters.
 */
public class ConfigRetryException extends Exception {

	/**
	 * Changing this value breaks deserialization of instances serialized with the current value.
	 */
	private static final long serialVersionUID = 3855747293915649273L;

	public ConfigRetryException(String msg) {
		super(msg);
	}
	
	public ConfigRetryException(Throwable t) {
		super(t);
	}
	
	public ConfigRetryException(String msg, Throwable t) {
		super(msg, t);
	}
}
