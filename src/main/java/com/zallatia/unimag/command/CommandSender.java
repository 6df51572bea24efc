package com.zallatia.unimag.command;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zallatia.unimag.autoconfig.ConfigRetryException;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

/**
 * This class plays the waveform of a command to the reader.
 */
public class CommandSender extends CommandWorker {

	static final String LOG_TAG = "Command";
	private Command command;
	private int outputFrequency;
	private int outputWaveDirection;
	private int sleepTime = 0;
	byte[] commandByteArray = null;
	boolean playInfiniteLoop = true; 
	AudioTrack audioTrack = null;

	/**
	 * Constructs a new {@link CommandSender}
	 * in the <i>outputFrequency</i> that the command should be played.
	 * @param command the target command to create the Sender with
	 * @param outputFrequency the Hz music frequency that should be used when playing the command waveform
	 */
	public CommandSender(Command command, int outputFrequency, int outputWaveDirection) {
		this.command = command;
		this.outputFrequency = outputFrequency;
		this.outputWaveDirection = outputWaveDirection;
	}

	/**
	 * Plays the waveform of the associated command.
	 */
	public void executeCommand() {
		try {
			playStaticAudio();
			Thread.sleep(sleepTime);
		} catch (ConfigRetryException e) {
			Log.d(LOG_TAG, "Invalid parameter. Try another one");
		} catch (InterruptedException e) {
		}
		// The waveform is dropped after playing, so initialze() builds it again if the sender is
		// reused.
		commandByteArray = null;
	}

	/**
	 * Runs the command on the worker thread.
	 */
	@Override
	public void run() {
		executeCommand();
	}
	
	public void initialze() throws Exception{
		// The waveform is built once and needs a non-null command. playStaticAudio relies on this
		// having run.
		if( command != null && commandByteArray == null ){
			// notify the command to create the String
			commandByteArray = CommUtil.createCommandWaveData(command.createSendCommand(), 
					outputFrequency, outputWaveDirection); 

		}
	}

	public void stopSender(){
		// Stop playing audio
		okToRun = false;
    	AudioControl.setStillPlayingAudio(false);
	}

	protected void playStaticAudio() throws ConfigRetryException{

		Log.w(LOG_TAG, "CommandSender executing command [" + command.getBaseCommand() + "]");

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, outputFrequency, 
				AudioFormat.CHANNEL_OUT_STEREO, 
				AudioFormat.ENCODING_PCM_8BIT, 
				commandByteArray.length, AudioTrack.MODE_STATIC);
		int state = audioTrack.getState();
		// An uninitialized track returns without playing.
		if (state == AudioTrack.STATE_UNINITIALIZED) {
			Log.w(LOG_TAG, "CommandSender was not initialized properly. State = [" + state + "]");
			audioTrack.release();
			audioTrack = null;
			return;
		}

		// if we want to sustain the audio output
		if (playInfiniteLoop) {
			// The loop end is half the buffer length rounded down to an even number, e.g. 1002
			// bytes gives 500.
			int loopPoint = (commandByteArray.length / 2) - ((commandByteArray.length / 2) % 2);
			// a loop count of -1 loops indefinitely
			int setLoopPointsReturnValue = audioTrack.setLoopPoints(0, loopPoint, -1);
			if (AudioTrack.SUCCESS != setLoopPointsReturnValue) {
				audioTrack.release();
				audioTrack = null;
				throw new ConfigRetryException("Unable to set the loop point at " + (commandByteArray.length / 2) + ". Error Code = " + setLoopPointsReturnValue);
			}
		}
		audioTrack.flush();
		audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
		audioTrack.write(commandByteArray, 0, commandByteArray.length);
		AudioControl.setStillPlayingAudio(true);
		Log.d(LOG_TAG, "CommandSender starts playing audio");
		audioTrack.play();

		int counter = 0;
		while (okToRun && AudioControl.isStillPlayingAudio()) {

			// The loop polls once per second and gives up after 25 wakeups, roughly 25 seconds.
			if (++counter > 25) {
				AudioControl.setStillPlayingAudio(false);
                okToRun = false;
                // The interrupt makes the following sleep throw at once; the exception is caught
                // and the loop exits.
                Thread.currentThread().interrupt();
                counter = 0;
			}

			// 1 second - nap-time
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}

		// once here, we are done sending the audio
		audioTrack.stop();
		audioTrack.flush();
		audioTrack.release(); // release the resources associated with the AudioTrack object
		audioTrack = null;
		Log.d(LOG_TAG, "******CommandSender completed!");
	}
}
