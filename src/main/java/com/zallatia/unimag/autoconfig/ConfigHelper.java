/*
 * Steps through combinations of audio settings (output and input frequency, audio and read buffer
 * factors, amplitude, baud rate) and records the chosen values in one ConfigParameter. Each
 * setting has a queue of candidates, and the levels are nested: refilling input refills the audio
 * factor, read factor and amplitude queues below it. The output, input and audio factor getNext
 * methods keep their current value while the level below still has candidates. The baud rate queue
 * stands apart and is filled once. getNextAmplitudeBase counts steps for
 * getCurrentExecutionPercent, which reports the upper half of the progress scale.
 */
package com.zallatia.unimag.autoconfig;

import java.util.AbstractQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConfigHelper {
    // Start: Configuration Permutations per Algorithm
    protected static int[] OUTPUT_FREQUENCY_LIST = {48000, 44100, 24000};
    protected static int[] INPUT_FREQUENCY_LIST = {48000, 44100, 32000, 24000, 22050, 8000};
    protected static int[] AUDIO_BUFFER_FACTOR = {16};
    protected static int[] READ_BUFFER_FACOR = {4};
    /**
     * Audio and read buffer sizes are rounded down to multiples of this unit.
     */
    protected static int BUFFER_SIZE_UNIT = 1024;
    protected static int[] AMPLITUDE_SET = {30000, 25000, 20000, 15000, 10000, 8500, 5500, 3000};
    protected static int[] BAUD_RATE_LIST = {9600, 4800, 2400};
    /**
     * These hold the candidates still left at each level; the head of each is the next value to
     * try.
     */
    private AbstractQueue<Integer> outputFrequencyQueue = new ConcurrentLinkedQueue<Integer>();
    private AbstractQueue<Integer> inputFrequencyQueue = new ConcurrentLinkedQueue<Integer>();
    private AbstractQueue<Integer> audioBufferFactorQueue = new ConcurrentLinkedQueue<Integer>();
    private AbstractQueue<Integer> readBufferFactorQueue = new ConcurrentLinkedQueue<Integer>();
    private AbstractQueue<Integer> amplitudeBaseQueue = new ConcurrentLinkedQueue<Integer>();
    private AbstractQueue<Integer> baudRateQueue = new ConcurrentLinkedQueue<Integer>();
    // End:   Configuration Permutations per Algorithm
    private ConfigParameter currentConfigParameter;
    /**
     * A null current value means the level has no value in progress. The next getNext call on that
     * level then advances instead of keeping a value, and refills the level below.
     */
    private Integer currentOutputFrequency;
    private Integer currentInputFrequency;
    private Integer currentAudioBufferFactor;
    private int currentPermutationPosition = 0;
    private int totalPermutationCount;

    /**
     * The input-frequency fill cascades through the audio factor, read factor and amplitude
     * queues. After construction every queue is full and no current value is set.
     */
    public ConfigHelper(String strModelName, String strNetworkOperator) {
        currentConfigParameter = new ConfigParameter(strModelName, strNetworkOperator);

        populateOutputFrequencyQueue();
        populateInputFrequencyQueue();
        populateBaudRateQueue();

        // With the lists above this is 3 * 6 * 3 * 1 * 1 * 8 = 432.
        totalPermutationCount = BAUD_RATE_LIST.length *
                INPUT_FREQUENCY_LIST.length *
                OUTPUT_FREQUENCY_LIST.length *
                AUDIO_BUFFER_FACTOR.length *
                READ_BUFFER_FACOR.length *
                AMPLITUDE_SET.length;

    }

    public int getAllPermutationCount() {
        return totalPermutationCount;
    }

    /**
     * Maps progress onto the upper half of the scale as 50 * position / total + 50. At position
     * 216 of 432 that gives 25 + 50 = 75. From position 432 on the result is capped at 99, and
     * with a zero total it is 0.
     */
    public int getCurrentExecutionPercent() {
        int iResult = 0;
        if (0 != totalPermutationCount) {
            iResult = 50 * currentPermutationPosition / totalPermutationCount;
            iResult = iResult + 50;

            if (0 == iResult) {
                iResult = 1;
            } else if (iResult >= 100) {
                iResult = 99;
            }
        }

        return iResult;
    }

    /***********Output Frequency************/
    public void populateOutputFrequencyQueue() {
        // Refills only this level; the input and lower levels are left as they are.
        outputFrequencyQueue.clear();
        currentOutputFrequency = null;
        for (int ctrOutputFreq = 0; ctrOutputFreq < OUTPUT_FREQUENCY_LIST.length; ctrOutputFreq++) {
            outputFrequencyQueue.add(new Integer(OUTPUT_FREQUENCY_LIST[ctrOutputFreq]));
        }
    }

    /**
     * Keeps the current output frequency while input frequencies are still queued. Otherwise it
     * takes the next one and refills the input level only when currentInputFrequency is null,
     * which is the case before the first call and after getNextInputFrequency reports exhaustion.
     * Returns 0 and clears currentOutputFrequency once every output frequency is used.
     */
    public int getNextOutputFreuqncy() {
        Integer nextOutputFrequency = inputFrequencyQueue.peek();
        if (nextOutputFrequency != null && currentOutputFrequency != null) {
            /* current input frequencies not all processed, keep the current output frequency. */
            currentConfigParameter.setOutputFrequency(currentOutputFrequency);
            nextOutputFrequency = currentOutputFrequency;
        } else {
            nextOutputFrequency = outputFrequencyQueue.poll();
            currentOutputFrequency = nextOutputFrequency;
            if (nextOutputFrequency != null) {
                currentConfigParameter.setOutputFrequency(nextOutputFrequency);

                /* Sub components must be reset */
                if (currentInputFrequency == null) {
                    populateInputFrequencyQueue();
                }

            } else {
                /* All output frequency has been processed. */
                nextOutputFrequency = 0;
            }
        }
        return nextOutputFrequency;
    }

    public int peekNextOutputFrequency() {
        // Reads the head without removing it, falling back to the first listed frequency when the
        // queue is empty.
        int nextOutputFrequency = OUTPUT_FREQUENCY_LIST[0];
        if (this.outputFrequencyQueue != null && this.outputFrequencyQueue.size() > 0) {
            nextOutputFrequency = this.outputFrequencyQueue.peek();
        }
        return nextOutputFrequency;
    }

    public int getCurrentOutputFrequency() {
        // Reads the shared ConfigParameter rather than the queue, so after exhaustion it still
        // returns the last frequency set.
        return currentConfigParameter.getOutputFrequency();
    }

    /***********Input Frequency************/
    protected void populateInputFrequencyQueue() {
        inputFrequencyQueue.clear();
        currentInputFrequency = null;
        for (int ctrInputFreq = 0; ctrInputFreq < INPUT_FREQUENCY_LIST.length; ctrInputFreq++) {
            inputFrequencyQueue.add(new Integer(INPUT_FREQUENCY_LIST[ctrInputFreq]));
        }
        populateAudioBufferFactor();
    }

    /**
     * Keeps the current input frequency while audio buffer factors are still queued. Otherwise it
     * takes the next one, stores it, and refills the audio factor level and everything below. On
     * exhaustion it returns 0 and sets currentInputFrequency to null, which lets
     * getNextOutputFreuqncy refill this level for the next output frequency.
     */
    public int getNextInputFrequency() {
        Integer nextInputFrequency = audioBufferFactorQueue.peek();
        if (nextInputFrequency != null && currentInputFrequency != null) {
            /* current audio buffer factors not all processed, keep the current input frequency. */
            nextInputFrequency = currentInputFrequency;
        } else {
            nextInputFrequency = inputFrequencyQueue.poll();
            currentInputFrequency = nextInputFrequency;
            if (nextInputFrequency != null) {
                currentConfigParameter.setInputFrequency(currentInputFrequency);

                /* reset sub components */
                populateAudioBufferFactor();

            } else {
                /* All input frequency has been processed. */
                nextInputFrequency = 0;
            }
        }
        return nextInputFrequency;
    }

    public int getCurrentInputFrequency() {
        return currentConfigParameter.getInputFrequency();
    }

    /***********Audio Buffer Factor************/
    private void populateAudioBufferFactor() {
        audioBufferFactorQueue.clear();
        currentAudioBufferFactor = null;
        for (int ctrAudioBuffFactor = 0; ctrAudioBuffFactor < AUDIO_BUFFER_FACTOR.length; ctrAudioBuffFactor++) {
            audioBufferFactorQueue.add(new Integer(AUDIO_BUFFER_FACTOR[ctrAudioBuffFactor]));
        }
        populateReadBufferFactor();
    }

    /**
     * Follows the same pattern one level lower. It keeps the current factor while read buffer
     * factors remain, otherwise polls the next factor and refills the read and amplitude queues.
     * Returns 0 when no factor is left.
     */
    private int getNextAudioBufferFactor() {
        Integer nextAudioBufferFactor = readBufferFactorQueue.peek();
        if (nextAudioBufferFactor != null && currentAudioBufferFactor != null) {
            /* current read buffer factors not all processed, keep the current factor. */
            nextAudioBufferFactor = currentAudioBufferFactor;
        } else {
            nextAudioBufferFactor = audioBufferFactorQueue.poll();
            currentAudioBufferFactor = nextAudioBufferFactor;
            if (nextAudioBufferFactor != null) {

                /* reset sub components */
                populateReadBufferFactor();

            } else {
                /* All audio buffer factors have been processed. */
                nextAudioBufferFactor = 0;
            }
        }
        return nextAudioBufferFactor;
    }

    /**
     * Scales minBufferSize by the next audio factor; the int product must stay in range. Example:
     * 3528 * 16 = 56448, and 56448 / 1024 = 55, so the size is 56320. A factor of 0 returns 0 and
     * leaves the stored size unchanged.
     */
    public int getNextAudioBufferSize(int minBufferSize) {
        int factor = getNextAudioBufferFactor();
        int nextAudioBufferSize = 0;

        if (factor != 0) {
            // round down to a multiple of BUFFER_SIZE_UNIT, but at least one unit
            nextAudioBufferSize = (int)(minBufferSize * factor / BUFFER_SIZE_UNIT) * BUFFER_SIZE_UNIT;
            if (nextAudioBufferSize == 0) {
                nextAudioBufferSize = BUFFER_SIZE_UNIT;
            }

            currentConfigParameter.setAudioRecordBufferSize(nextAudioBufferSize);
        }

        return nextAudioBufferSize;
    }

    /***********Read Buffer Factor************/
    private void populateReadBufferFactor() {
        readBufferFactorQueue.clear();
        for (int ctrReadBufferFactor = 0; ctrReadBufferFactor < READ_BUFFER_FACOR.length; ctrReadBufferFactor++) {
            readBufferFactorQueue.add(new Integer(READ_BUFFER_FACOR[ctrReadBufferFactor]));
        }

        populateAmplitudeBase();
    }

    /**
     * Polls without keeping a current value and without refilling the amplitude queue; that queue
     * is refilled only when a higher level refills.
     */
    private int getNextReadBufferFactor() {
        Integer nextReadBufferFactor = readBufferFactorQueue.poll();

        if (nextReadBufferFactor == null) {
            nextReadBufferFactor = 0;
        }

        return nextReadBufferFactor;
    }

    /**
     * Divides the audio record buffer size that getNextAudioBufferSize stored, so that call must
     * come first. Example: 56320 / 4 = 14080, and 14080 / 1024 = 13, giving 13312. Results below
     * one unit become 1024, and a factor of 0 returns 0.
     */
    public int getNextReadBufferSize() {
        int factor = getNextReadBufferFactor();
        int nextReadBufferSize = 0;

        if (factor != 0) {
            nextReadBufferSize = (int)(currentConfigParameter.getAudioRecordBufferSize() / factor / BUFFER_SIZE_UNIT) * BUFFER_SIZE_UNIT;
            if (nextReadBufferSize == 0) {
                nextReadBufferSize = BUFFER_SIZE_UNIT;
            }

            currentConfigParameter.setReadBufferSize(nextReadBufferSize);
        }

        return nextReadBufferSize;
    }

    /***********Amplitude Base************/
    private void populateAmplitudeBase() {
        amplitudeBaseQueue.clear();
        for (int ctrAmpBase = 0; ctrAmpBase < AMPLITUDE_SET.length; ctrAmpBase++) {
            amplitudeBaseQueue.add(new Integer(AMPLITUDE_SET[ctrAmpBase]));
        }
    }

    /**
     * Each call advances the progress position, including calls that find the queue empty and
     * return 0.
     */
    public int getNextAmplitudeBase() {
        currentPermutationPosition = currentPermutationPosition + 1;
        Integer nextAmplitudeBase = amplitudeBaseQueue.poll();

        if (nextAmplitudeBase != null) {
            currentConfigParameter.setAmplitudeBase(nextAmplitudeBase);
        } else {
            nextAmplitudeBase = 0;
        }

        return nextAmplitudeBase;
    }

    public int getCurrentAmplitudeBase() {
        return currentConfigParameter.getAmplitudeBase();
    }

    /***********BaudRate************/
    protected void populateBaudRateQueue() {
        baudRateQueue.clear();
        for (int ctrBaudRate = 0; ctrBaudRate < BAUD_RATE_LIST.length; ctrBaudRate++) {
            baudRateQueue.add(new Integer(BAUD_RATE_LIST[ctrBaudRate]));
        }
    }

    /**
     * Only the constructor fills this queue in this class, so once all three rates are taken the
     * method returns 0 until populateBaudRateQueue is called again.
     */
    public int getNextBaudRate() {
        Integer nextBaudRate = baudRateQueue.poll();

        if (nextBaudRate != null) {
            currentConfigParameter.setBaudRate(nextBaudRate);
        } else {
            nextBaudRate = 0;
        }

        return nextBaudRate;

    }

    public int getCurrentBaudRate() {
        return currentConfigParameter.getBaudRate();
    }

    /**
     * The sample-count, wave-direction, threshold and preamble accessors below pass values
     * straight to and from the shared ConfigParameter, with no range checks.
     */
    public void setCurrentMinSampleCount(short s) {
        currentConfigParameter.setMinSampleCount(s);
    }

    public short getCurrentMinSampleCount() {
        return currentConfigParameter.getMinSampleCount();
    }

    public void setCurrentMaxSampleCount(short s) {
        currentConfigParameter.setMaxSampleCount(s);
    }

    public short getCurrentMaxSampleCount() {

        return currentConfigParameter.getMaxSampleCount();
    }

    public void setCurrentInputWaveDirection(short s) {
        currentConfigParameter.setInputWaveDirection(s);
    }

    public short getCurrentInputWaveDirection() {

        return currentConfigParameter.getInputWaveDirection();
    }

    public void setCurrentOutputWaveDirection(short s) {
        currentConfigParameter.setOutputWaveDirection(s);
    }

    public short getCurrentOutputWaveDirection() {

        return currentConfigParameter.getOutputWaveDirection();

    }

    public void setCurrentStartLowThreshold(short s) {
        currentConfigParameter.setStartLowThreshold(s);
    }

    public short getCurrentStartLowThreshold() {
        return currentConfigParameter.getStartLowThreshold();
    }

    public void setCurrentStartHighThreshold(short s) {
        currentConfigParameter.setStartHighThreshold(s);
    }

    public short getCurrentStartHighThreshold() {
        return currentConfigParameter.getStartHighThreshold();
    }

    public void setCurrentEndLowThreshold(short s) {
        currentConfigParameter.setEndLowThreshold(s);
    }

    public short getCurrentEndLowThreshold() {
        return currentConfigParameter.getEndLowThreshold();
    }

    public void setCurrentEndHighThreshold(short s) {
        currentConfigParameter.setEndHighThreshold(s);
    }

    public short getCurrentEndHighThreshold() {
        return currentConfigParameter.getEndHighThreshold();
    }

    public void setCurrentDataLowThreshold(short s) {
        currentConfigParameter.setDataLowThreshold(s);
    }

    public short getCurrentDataLowThreshold() {
        return currentConfigParameter.getDataLowThreshold();
    }

    public void setCurrentDataHighThreshold(short s) {
        currentConfigParameter.setDataHighThreshold(s);
    }

    public short getCurrentDataHighThreshold() {
        return currentConfigParameter.getDataHighThreshold();
    }

    public void setCurrentPreambleFactor(short s) {
        currentConfigParameter.setPreambleFactor(s);
    }

    public short getCurrentPreambleFactor() {
        return currentConfigParameter.getPreambleFactor();
    }

    /**
     * Returns the same instance the helper keeps updating, so a caller holding it sees later
     * changes.
     */
    ConfigParameter getCurrentConfigParameter() {
        return currentConfigParameter;
    }
}
