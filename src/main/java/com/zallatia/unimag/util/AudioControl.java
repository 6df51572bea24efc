/*
 * Keeps one process-wide boolean, true until set otherwise, shared through a static setter and
 * getter.
 */
package com.zallatia.unimag.util;

public class AudioControl {
	private static boolean stillPlayingAudio = true;
	
	public static void setStillPlayingAudio(boolean isPlaying) {
		stillPlayingAudio = isPlaying;
	}
	
	public static boolean isStillPlayingAudio() {
		return stillPlayingAudio;
	}
}
