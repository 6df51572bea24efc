/*
 * Turns a command string into 8-bit stereo wave data with CommUtil.createCommandWaveData and plays
 * it once through a static AudioTrack. initialze must be called before run; if the track fails to
 * initialize, it wakes mutex waiters and leaves the track null, so playback does nothing. With a
 * mutex, playStaticAudio signals readiness, starts playing while holding the lock, and waits until
 * another thread notifies the mutex. Without one, it plays for 3 seconds. It then releases the
 * track and clears the shared AudioControl flag.
 */
package com.zallatia.unimag.command;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zallatia.unimag.autoconfig.ConfigRetryException;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

public class StringCommandSender extends CommandWorker {

    static final String LOG_TAG = "Command";

    private String command;

    byte[] commandByteArray = null;

    private int outputFrequency;

    private int outputWaveDirection;

    private int sleepTime;

    /**
     * Never set to true by the code here, so the loop-point branch in initialze is skipped by
     * default.
     */
    boolean playInfiniteLoop = false;
    AudioTrack audioTrack = null;

    private Object mutex;

    public StringCommandSender(String command, int outputFrequency, int outputWaveDirection, int sleepTime, Object mutex) {
        this.command = command;
        this.outputFrequency = outputFrequency;
        this.outputWaveDirection = outputWaveDirection;
        this.sleepTime = sleepTime;
        this.mutex = mutex;
    }

    public void executeCommand() {
        try {
            playStaticAudio();
            // Delays the worker's completion by sleepTime ms after playback; an interrupt just
            // ends the delay.
            Thread.sleep(sleepTime);
        } catch (ConfigRetryException e) {
            Log.d(LOG_TAG, "Invalid parameter. Try another one");
        } catch (InterruptedException e) {
        }

        // Clearing the data lets a later initialze call build it again.
        commandByteArray = null;

    }

    @Override
    public void run() {
        executeCommand();
    }

    public void initialze() throws Exception {
        // Does nothing for a null or empty command, or when data already exists from an earlier
        // call.
        if (null != this.command && this.command.length() > 0 && commandByteArray == null) {

            commandByteArray = CommUtil.createCommandWaveData(this.command, outputFrequency, outputWaveDirection);

            // Buffer size equals the data length in MODE_STATIC, so the single write in
            // playStaticAudio loads the whole command.
            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    outputFrequency,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_8BIT,
                    commandByteArray.length,
                    AudioTrack.MODE_STATIC
            );

            int state = audioTrack.getState();

            if (state == AudioTrack.STATE_UNINITIALIZED) {

                Log.w(LOG_TAG, "PlayThread was not initialized properly. State = [" + state + "]");

                // Wakes waiters even though nothing will play, so they do not wait for
                // playStaticAudio's ready signal.
                if (mutex != null) {
                    synchronized (mutex) {
                        Log.d(LOG_TAG, "Invalid AudioTrack state. Notify others");

                        mutex.notifyAll();
                    }
                }

                audioTrack.release();
                audioTrack = null;

                return;
            }

            // set loop points if play infinite loop
            if (playInfiniteLoop) {
                // Ensure loop points are multiple of 2 for stereo or float
                // because one
                // sample is 2 samples or 2 elements.
                int retValue = 0;
                int loopLength = 0;
                // Example: 9 bytes gives 4 - 0 = 4, and 11 bytes gives 5 - 1 = 4. The error
                // message reports length/2, not this trimmed value.
                loopLength = (commandByteArray.length / 2) - ((commandByteArray.length / 2) % 2);
                retValue = audioTrack.setLoopPoints(0, loopLength, -1);
                if (retValue != AudioTrack.SUCCESS) {
                    audioTrack.release();
                    audioTrack = null;
                    throw new Exception("Unable to set the loop point at " + (commandByteArray.length / 2) + ". Error Code = "
                            + retValue);
                }
            }

            audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
        }

    }

    protected void playStaticAudio() throws ConfigRetryException {

        // Returns when initialze failed or was never called, or after a previous play already
        // released the track.
        if (audioTrack == null) {
            return;
        }

        // Raises the calling thread's priority, and it stays raised after this method returns.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        audioTrack.write(commandByteArray, 0, commandByteArray.length);

        if (mutex != null) {
            // notifyAll and play run while the lock is held. mutex.wait then releases the lock, so
            // woken threads proceed only once the audio has started. There is no timeout, so only
            // a notify on the mutex or an interrupt ends playback.
            synchronized (mutex) {
                Log.d(LOG_TAG, "PlayThread is ready. Notify others");

                mutex.notifyAll();

                AudioControl.setStillPlayingAudio(true);

                Log.d(LOG_TAG, "PlayThread starts playing audio");

                // start playing
                audioTrack.play();

                try {
                    mutex.wait();
                } catch (InterruptedException e) {
                }
            }
        } else {
            AudioControl.setStillPlayingAudio(true);

            Log.d(LOG_TAG, "PlayThread starts playing audio");

            // start playing
            audioTrack.play();

            try {
                Thread.sleep(3000);
            } catch (InterruptedException ex) {
            }
        }

        // stop audio
        audioTrack.stop();

        audioTrack.flush();

        // release audio resource
        audioTrack.release();

        audioTrack = null;

        Log.d(LOG_TAG, "PlayThread completed!");

        // Paired with the set before play, so ResponseReceiver's loop sees the flag drop once
        // playback ends.
        AudioControl.setStillPlayingAudio(false);

    }
}
