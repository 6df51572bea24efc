package IDTech.MSR.uniMag;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Environment;

import java.io.File;

/**
 * Helpers shared by the reader classes: hex text, timing, file places and audio support checks.
 */
public class Common {

	/**
	 * Lower-case hex, two characters a byte: {0x02, 0x0d} gives "020d". Null gives "".
	 */
	public static String getHexStringFromBytes(byte[] data) {
		StringBuilder sb = new StringBuilder();
		if (data != null)
			for (byte b : data)
				sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	public static String getDoubleValue(double value) {
		return String.format("%.3f", value);
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Milliseconds since start.
	 */
	public static long getTimeLastMs(long start) {
		return getCurrentTime() - start;
	}

	/**
	 * Seconds since start, as text: "1.250".
	 */
	public static String getTimeInfoMs(long start) {
		return getDoubleValue(getTimeLastMs(start) / 1000.0);
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * The app's own files folder.
	 */
	public static String getLocalFilePath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	/**
	 * The folder the reader's log files go into.
	 */
	public static String getMyStorageFilePath(Context context) {
		File dir = context.getExternalFilesDir(null);
		return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
	}

	public static String getSDRootFilePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * True when the phone records 16-bit mono at this rate.
	 */
	public static boolean checkInputFrequencySupported(int frequencyInput) {
		return AudioRecord.getMinBufferSize(frequencyInput, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0;
	}

	/**
	 * True when the phone records at the input rate and plays 16-bit mono at the output rate.
	 */
	public static boolean checkFrequencySupported(int frequencyInput, int frequencyOutput) {
		return checkInputFrequencySupported(frequencyInput)
				&& AudioTrack.getMinBufferSize(frequencyOutput, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0;
	}
}
