package com.zallatia.unimag.autoconfig;

/**
 * Who an AutoConfig reports to: its progress and the configuration it found (null when none).
 */
public interface AutoConfigClient {
	void reportProgress(int percent);

	void reportProgress(int percent, double result, String profileName);

	void reportConfig(ConfigParameter config, boolean fromSavedFile);
}
