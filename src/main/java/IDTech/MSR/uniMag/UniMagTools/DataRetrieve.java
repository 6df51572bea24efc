/*
 * Captures 16-bit mono audio and hands it to a wave parser. Two threads share a static running
 * flag. RetrieveData cancels any earlier capture, raises the flag, and starts a recording thread
 * and an output thread. The recording thread reads an AudioRecord and pushes samples into a
 * UniMagBufferWithThreadSafe through putBuffer. The output thread polls that buffer every 20 ms
 * and passes each chunk to wavDataParser. cancelRetrieveData clears the flag, joins both threads
 * and waits on mRecordThreadLock until the recorder is released.
 */
package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.Common;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DataRetrieve {
    /**
     * setConfigParams must be called first. Without it, building the name throws, the exception is
     * caught here, and no thread starts.
     */
    public void RetrieveData() {
        cancelRetrieveData();
        try {
            Calendar calendar = Calendar.getInstance();
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            String fileName = String.format("PCM_%d_%d_%d_%d_%d.wav",
                    dayOfMonth, hourOfDay, minute, second, myCfgParams.getFrequenceInput());
            strFileName = Common.getLocalFilePath(mContex) + fileName + File.separator + fileName;

            // The flag is raised before either thread starts, so the output loop's first check
            // does not end it at once.
            ThreadStateOfRecordAudio.bRunning = true;
            mRecordThread = new Thread(threadStartRec);
            mRecordThread.start();//recording
            mOutputThread = new Thread(threadOutputData);
            mOutputThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Holds mRecordThreadLock for its whole life, which lets cancelRetrieveData wait until the
     * AudioRecord is released.
     */
    private Runnable threadStartRec = new Runnable() {
        public void run() {
            mRecordThreadLock.lock();
            AudioRecord myRecord = null;
            int bufferSize = myCfgParams.getRecordBufferSize();
            int readBufferSize = myCfgParams.getRecordReadBufferSize();
            int freq = myCfgParams.getFrequenceInput();
            byte[] buffer;
            try {
                // A zero buffer size becomes four times the platform minimum. For a minimum of
                // 4096, reads use 16384 bytes.
                if (bufferSize == 0)
                    bufferSize = 4 * AudioRecord.getMinBufferSize(freq,
                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);

                // With no read size configured, the AudioRecord buffer is four times the read size
                // (65536 bytes in the example above). Otherwise the configured value is used and
                // reads still use bufferSize.
                if (readBufferSize == 0) {
                    if (1 == myCfgParams.getUseVoiceRecognition()) {
                        myRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, freq,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, 4 * bufferSize);
                    } else {
                        myRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, freq,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, 4 * bufferSize);
                    }
                } else {
                    if (1 == myCfgParams.getUseVoiceRecognition()) {
                        myRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, freq,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, readBufferSize);
                    } else {
                        myRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, freq,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, readBufferSize);
                    }
                }

                myRecord.startRecording();

                if (myCfgParams.getForceHeadsetPlug() == 1) {
                    // The headset-plug broadcast is sent only when the OS release string starts
                    // with "2.2", and only if the configuration asks for it.
                    if (Build.VERSION.RELEASE.startsWith("2.2")) {
                        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
                        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                        intent.putExtra("state", 1);
                        intent.putExtra("microphone", 1);
                        mContex.sendBroadcast(intent);
                    }
                }

            } catch (Exception e) {
                // A setup failure releases any recorder, clears the shared flag so the output
                // thread also stops, and releases the lock before returning.
                e.printStackTrace();
                if (myRecord != null)
                    myRecord.release();
                ThreadStateOfRecordAudio.bRunning = false;
                mRecordThreadLock.unlock();
                return;
            }

            buffer = new byte[bufferSize];
            int bufferReadResult;
            // A read exception is printed and the loop goes on, so only a negative read result or
            // a cleared flag ends capture.
            while (ThreadStateOfRecordAudio.bRunning) {
                try {
                    // read returns a byte count. A negative error code ends the capture.
                    bufferReadResult = myRecord.read(buffer, 0, bufferSize);
                    if (bufferReadResult < 0) {
                        ThreadStateOfRecordAudio.bRunning = false;
                        break;
                    }
                    // Copies exactly the bytes read, because the next read reuses buffer.
                    byte[] tmpBuf = new byte[bufferReadResult];
                    System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);
                    putBuffer(tmpBuf, bufferReadResult);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                myRecord.stop();  //stop sampling
                myRecord.release();//release
            } catch (Exception e) {
                e.printStackTrace();
            }

            mRecordThreadLock.unlock();
        }
    };

    /**
     * Joins byte pairs little-endian into 16-bit samples: 0x34 then 0x12 gives 0x1234. A trailing
     * odd byte is dropped.
     */
    private void putBuffer(byte[] buffer, int bufferReadResult) {
        try {
            short[] realBuffer = new short[bufferReadResult / 2];
            for (int iIndex = 0; iIndex < bufferReadResult / 2; iIndex++) {
                realBuffer[iIndex] = (short) ((buffer[iIndex * 2] & 0x00FF) | ((buffer[iIndex * 2 + 1] << 8) & 0xFF00));
            }
            myBuffer.put(realBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Runnable threadOutputData = new Runnable() {
        public void run() {
            // The identity check makes an output thread that has been replaced in mOutputThread
            // exit even while the flag is still set.
            while (ThreadStateOfRecordAudio.bRunning && Thread.currentThread() == mOutputThread) {
                try {

                    short[] data = myBuffer.get();
                    // A null chunk, or no parser set, is skipped, and polling goes on after the 20
                    // ms sleep.
                    if (data != null && mWaveParser != null)
                        mWaveParser.wavDataParser(data, data.length);

                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Blocks until both threads have ended and the recorder has released its lock. Safe to call
     * when nothing is running, because null threads are skipped.
     */
    public void cancelRetrieveData() {
        ThreadStateOfRecordAudio.bRunning = false;
        joinThread(mRecordThread);
        joinThread(mOutputThread);
        mRecordThreadLock.lock();
        mRecordThreadLock.unlock();
        System.gc();
    }

    /**
     * Skips a null thread and the calling thread, since joining itself would block forever. An
     * interrupt restores the interrupt status and stops waiting.
     */
    private static void joinThread(Thread t) {
        if (t == null || t == Thread.currentThread())
            return;
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void setConfigParams(StructConfigParameters cfgParams) {
        myCfgParams = cfgParams;
    }

    public void setWaveParser(wavParser parser) {
        mWaveParser = parser;
    }

    public DataRetrieve(Context contex) {
        myBuffer = new UniMagBufferWithThreadSafe();
        mContex = contex;
    }

    private wavParser mWaveParser = null;
    private Lock mRecordThreadLock = new ReentrantLock();
    private volatile Thread mRecordThread = null;
    private volatile Thread mOutputThread = null;
    private String strFileName = null;
    private UniMagBufferWithThreadSafe myBuffer = null;

    /**
     * The flag is static, so every DataRetrieve instance starts and stops on the same flag.
     */
    private static class ThreadStateOfRecordAudio {
        public static boolean bRunning = false;
    }

    private StructConfigParameters myCfgParams = null;
    private Context mContex = null;
}
