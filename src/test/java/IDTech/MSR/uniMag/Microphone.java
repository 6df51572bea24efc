package IDTech.MSR.uniMag;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Robolectric's audio input as the card reader: a recorded reply of src/test/resources/unimag
 * (see the README) played once, silence around it, in real time.
 */
public class Microphone {
	private static volatile byte[] playing = null;
	private static int playPos = 0;

	public static void install() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				try { Thread.sleep(20); } catch (InterruptedException e) { }
				java.util.Arrays.fill(buffer, offset, offset + size, (byte) 0);
				byte[] data = playing;
				if (data != null) {
					int n = Math.min(size, data.length - playPos);
					System.arraycopy(data, playPos, buffer, offset, n);
					playPos += n;
					if (playPos >= data.length) playing = null;
				}
				return size;
			}
		});
	}

	public static void play(String name) throws Exception {
		playPos = 0;
		playing = Files.readAllBytes(Paths.get("src/test/resources/unimag/" + name + ".pcm"));
	}

	public static void remove() {
		playing = null;
		ShadowAudioRecord.clearSource();
	}
}
