/*
 * Captures 16-bit mono PCM from the microphone and feeds it to a wave parser using two threads.
 * RetrieveData first cancels any earlier capture. It then calls initializeAudioRecord to build an
 * AudioRecord from the config parameters, and on success starts a recording thread and an output
 * thread. The recording thread reads byte chunks, converts them to shorts and queues them in a
 * shared buffer, while the output thread drains that buffer every 20 ms into the parser. A static
 * running flag tells both threads when to stop, and a lock held for the whole recording session
 * lets cancelRetrieveData wait until the recorder is released; setConfigParams has to be called
 * before RetrieveData because both read the parameters directly.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zallatia.unimag.autoconfig.InvalidParameterException;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DataRetrieve {
	/**
	 * Bytes requested per read; initializeAudioRecord replaces it with the configured size or with
	 * four times the platform minimum.
	 */
	private int minBuffSize = 1600;
	private AudioRecord _mAudioRecorder = null;
	private int frequencyInput = 0;
	/**
	 * Recording thread body: it holds mRecordThreadLock from the start of capture until the
	 * recorder is released, so any caller waiting on the lock knows the device is free.
	 */
	private Runnable threadStartRec = new Runnable() {

		public void run() {
			mRecordThreadLock.lock();
			try {
				_mAudioRecorder.startRecording();

				// Only when the config forces it and the OS release string starts with 2.2 is a
				// HEADSET_PLUG broadcast sent, with state and microphone set to 1, to registered
				// receivers only.
				if (myCfgParams.getForceHeadsetPlug() == 1
						&& android.os.Build.VERSION.RELEASE.startsWith("2.2")) {
					Intent i = new Intent("android.intent.action.HEADSET_PLUG");
					i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
					i.putExtra("state", 1);
					i.putExtra("microphone", 1);
					mContex.sendBroadcast(i);
				}
			} catch (Exception e) {
				// If starting fails, the recorder is released, the shared flag is cleared so the
				// output thread ends too, and the lock is released before returning.
				if (_mAudioRecorder != null)
					_mAudioRecorder.release();
				_mAudioRecorder = null;
				ThreadStateOfRecordAudio.stopRunning();
				e.printStackTrace();
				mRecordThreadLock.unlock();
				return;
			}
			byte[] tmpBuff = new byte[minBuffSize];
			// Runs until cancelRetrieveData or a read error clears the shared flag; an exception
			// from a single read is printed and the loop continues.
			while (ThreadStateOfRecordAudio.isRunning()) {
				try {
					int bufferReturnLength = _mAudioRecorder.read(tmpBuff, 0,
							minBuffSize);
					// Only the bytes actually read are copied. A negative error code from read
					// ends the capture.
					if (bufferReturnLength < 0) {
						ThreadStateOfRecordAudio.stopRunning();
						break;
					}
					byte[] myAudioData = new byte[bufferReturnLength];
					System.arraycopy(tmpBuff, 0, myAudioData, 0,
							bufferReturnLength);
					putBuffer(myAudioData, bufferReturnLength);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The recorder is stopped and released while the lock is still held, so a caller of
			// initializeAudioRecord or cancelRetrieveData that is waiting on the lock finds it
			// gone.
			try {
				_mAudioRecorder.stop();
				_mAudioRecorder.release();
				_mAudioRecorder = null;
			} catch (Exception e) {
				_mAudioRecorder = null;
				e.printStackTrace();
			}

			_mAudioRecorder = null;
			mRecordThreadLock.unlock();
		}

	};
	/**
	 * Output thread body: every 20 ms it takes all queued samples as one array and passes them to
	 * the parser, and skips a round when nothing is queued or no parser is set.
	 */
	private Runnable threadOutputData = new Runnable() {

		public void run() {
			// The identity check ends this loop once RetrieveData starts a newer output thread,
			// even if the shared flag has been set again.
			while (ThreadStateOfRecordAudio.isRunning() && Thread.currentThread() == mOutputThread) {
				try {
					short[] buffer = myBuffer.get();
					if (buffer != null && mWaveParser != null) {
						mWaveParser.wavDataParser(buffer, buffer.length);
					}
					Thread.sleep(20);
				} catch (InterruptedException e) {

					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	};
	private Lock mRecordThreadLock = new ReentrantLock();
	private volatile Thread mOutputThread = null;
	private String strFileName = null;
	private Context mContex = null;
	private wavParser mWaveParser = null;
	private StructConfigParameters myCfgParams = null;
	private UniMagBufferWithThreadSafe myBuffer = new UniMagBufferWithThreadSafe();

	public DataRetrieve(Context contex) {
		mContex = contex;
	}

	public void setConfigParams(StructConfigParameters parameters) {
		myCfgParams = parameters;
	}

	public void setWaveParser(wavParser parser) {
		mWaveParser = parser;
	}

	/**
	 * Stops any capture in progress and waits for it in order: it clears the flag, then blocks on
	 * the lock until the recording thread has released its recorder, then joins the output thread,
	 * and finally drops the queued samples.
	 */
	public void cancelRetrieveData() {

		if (ThreadStateOfRecordAudio.isRunning())
			ThreadStateOfRecordAudio.stopRunning();

		mRecordThreadLock.lock();
		mRecordThreadLock.unlock();
		Thread outputThread = mOutputThread;
		// The join is skipped when this runs on the output thread itself, which would otherwise
		// wait on itself forever; an interrupt is restored on the caller.
		if (outputThread != null && outputThread != Thread.currentThread()) {
			try {
				outputThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				e.printStackTrace();
			}
		}
		myBuffer.clearBuffer();
		
		//clear memory
		System.gc();
	}

	/**
	 * Builds a fresh AudioRecord under the lock, releasing any previous one first. Returns false
	 * if the frequency is unsupported or no recorder reaches STATE_INITIALIZED, and every return
	 * path unlocks.
	 */
	public boolean initializeAudioRecord(){
		mRecordThreadLock.lock();
		if (_mAudioRecorder != null) {
			try {
				_mAudioRecorder.stop();
				_mAudioRecorder.release();
				_mAudioRecorder = null;
			} catch (Exception e) {
				_mAudioRecorder = null;
				e.printStackTrace();
			}
		}

		int recBufferSize = myCfgParams.getRecordBufferSize();
		int recReadBufferSize = myCfgParams.getRecordReadBufferSize();
		this.frequencyInput = myCfgParams.getFrequenceInput();
		// Check if user's phone supports specified frequency
		boolean checkFrequency = Common.checkInputFrequencySupported(frequencyInput);
		if (!checkFrequency) {
			android.util.Log.d("###~~~###", "*** Unsupported, AudioRecord.getMinBufferSize()="+minBuffSize);
			mRecordThreadLock.unlock();
			return false;
		} else {
			android.util.Log.d("***~~~***", "frequencyInput="+frequencyInput);
			android.util.Log.d("***~~~***", "AudioRecord.getMinBufferSize()="+minBuffSize);
		}

		try {
			// With no configured size, reads use four times the platform minimum; for example a
			// minimum of 1000 bytes gives reads of 4000 bytes and, below, a recorder buffer of
			// 16000 bytes.
			if (recBufferSize == 0) {
				minBuffSize = AudioRecord.getMinBufferSize(frequencyInput,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				minBuffSize = minBuffSize * 4;
			} else {
				minBuffSize = recBufferSize;
			}
		
			// Create new AudioRecord with specified parameters
			for (int jj=0;jj < 6;jj++){
				if (_mAudioRecorder == null) {
					// A zero read-buffer setting sizes the recorder buffer at minBuffSize*4;
					// otherwise the configured value is used, while reads still use minBuffSize.
					// VOICE_RECOGNITION replaces MIC when the config value is 1.
					if (recReadBufferSize == 0) {
						if (1 == myCfgParams.getUseVoiceRecognition())
							_mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
									frequencyInput, AudioFormat.CHANNEL_IN_MONO,
									AudioFormat.ENCODING_PCM_16BIT, minBuffSize*4);
						else
							_mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
									frequencyInput, AudioFormat.CHANNEL_IN_MONO,
									AudioFormat.ENCODING_PCM_16BIT, minBuffSize*4);
					} else {
						if (1 == myCfgParams.getUseVoiceRecognition())
							_mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
									 frequencyInput, AudioFormat.CHANNEL_IN_MONO,
									 AudioFormat.ENCODING_PCM_16BIT, recReadBufferSize);
						else 
							_mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
									frequencyInput, AudioFormat.CHANNEL_IN_MONO,
									AudioFormat.ENCODING_PCM_16BIT, recReadBufferSize);
					}

				}
				if (_mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
					break;
				} else { 
					String strError = "### DataRetrieve._mAudioRecorder.getState()=" + _mAudioRecorder.getState();
					this.writeLog(strError);
					android.util.Log.d("###~~~###", "_mAudioRecorder.getState()="+_mAudioRecorder.getState());
					_mAudioRecorder.release();
				}
				// After failed attempt jj the thread sleeps 300*jj ms, giving 0, 300, 600, 900,
				// 1200 and 1500 ms over six attempts (4.5 s in all) before the exception makes the
				// method return false.
				Thread.sleep(1 * 300*jj);
				_mAudioRecorder = null;
				if (jj >=5)
					throw new InvalidParameterException("Audio Record was not created properly");
			}
		} catch (Exception e) {
			_mAudioRecorder = null;
			e.printStackTrace();
			mRecordThreadLock.unlock();
			return false;
		}

		mRecordThreadLock.unlock();
		return true;
	}

	/**
	 * Returns true once both threads are started; because it cancels first, a second call replaces
	 * an earlier capture rather than overlapping it.
	 */
	public boolean RetrieveData() {
		cancelRetrieveData();

		try {
			Calendar cal = Calendar.getInstance();
			int dayFile = cal.get(Calendar.DAY_OF_MONTH);
			int hourFile = cal.get(Calendar.HOUR_OF_DAY);
			int minuteFile = cal.get(Calendar.MINUTE);
			int secondFile = cal.get(Calendar.SECOND);
			// The name is built from day, hour, minute, second and input frequency, without
			// padding; for example day 5 at 14:03:09 with 44100 Hz gives
			// IDT_UniMag_Log_Wave_5_14_3_9_44100.wav.
			String fileNameYMD = String.format( "IDT_UniMag_Log_Wave_%d_%d_%d_%d_%d.wav",
					dayFile, hourFile, minuteFile, secondFile, myCfgParams.getFrequenceInput());
			strFileName = Common.getLocalFilePath(mContex) + File.separator + fileNameYMD;

			boolean init = initializeAudioRecord();

			if (init == true) {

				// The flag is set before either thread starts, so neither loop exits on its first
				// check.
				ThreadStateOfRecordAudio.startRunning();

				Thread threadveryfirst = new Thread(threadStartRec);
				threadveryfirst.setName("RecordAudio");
				threadveryfirst.start();

				Thread threadsecond = new Thread(threadOutputData);
				threadsecond.setName("AudioDataQueue");
				// Assigned before start so the new thread's identity check passes on its first
				// iteration and any older output loop stops.
				mOutputThread = threadsecond;
				threadsecond.start();
			} else { 
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Converts little-endian 16-bit byte pairs to shorts and queues them; an odd trailing byte is
	 * dropped.
	 */
	private void putBuffer(byte[] buffer, int length) {
		try {
			// The number of samples
			short[] s = new short[length / 2]; // 16bit for one sample
			for (int i = 0; i < length / 2; i++) {
				byte b1 = buffer[2 * i];
				byte b2 = buffer[2 * i + 1];
				// Masking b1 with 0xFF prevents sign extension; for example bytes 0xFF, 0x12 give
				// 0x12FF rather than -1.
				s[i] = (short) ((((b2 << 8) & 0xFF00)) | (b1 & 0xFF));
			}
			myBuffer.put(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeLog(String message) {
		if(mWaveParser != null){
			uniMagReaderHelper rh = mWaveParser.returnReaderHelper();
			if(rh != null){
				rh.WriteLogIntoFile(message);
			}
		}
	}
	
	/**
	 * Static, so a single running flag is shared by every DataRetrieve instance and both of its
	 * threads; all access goes through threadMutex.
	 */
	private static class ThreadStateOfRecordAudio {
		private static boolean bRunning;
		private static Object threadMutex = new Object();

		public static boolean isRunning() {
			synchronized (threadMutex) {

				return bRunning;
			}
		}

		public static void stopRunning() {
			synchronized (threadMutex) {
				bRunning = false;
			}
		}

		public static void startRunning() {
			synchronized (threadMutex) {
				bRunning = true;
			}
		}
	}
}
