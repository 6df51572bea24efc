package com.evrovan.communal;

/**
 * Gets the two fields of a "{x/key/value}" frame that FrameParser takes out of the stream.
 */
public interface LineListener {
	void onLine(String key, String value);
}
