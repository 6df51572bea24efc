package com.zallatia.unimag.autoconfig;

/**
 * A value the reader code cannot work with: a file name, an audio setting or a waveform.
 */
public class InvalidParameterException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidParameterException(String message) {
		super(message);
	}
}
