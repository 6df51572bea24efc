/*
 * Detects the preamble at the head of a waveform of signed 16-bit samples and calibrates amplitude
 * thresholds from it. findPreamble probes every hundredth sample for a level outside the start
 * thresholds. It then checks that a window of samples after that probe lies mostly within an
 * expected amplitude band, and decodes the region into bits from the lengths of same-sign sample
 * runs. A match needs at least four X_5 units followed by two X_6 units, aligned on 10-bit
 * boundaries. The averages gathered during decoding then become a new amplitude base and new
 * thresholds, written into the shared ConfigParameter unless keepOldValue is set. Sample extremes,
 * the start-threshold flag, preambleStartFound and keepOldValue are instance fields that persist
 * from one call to the next.
 */
package com.zallatia.unimag.parser;

import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.util.Log;

import java.util.BitSet;

/**
 * Holds one ConfigParameter for its lifetime. Each call reads it at entry and may overwrite it on
 * success, so later calls and other holders of the same object see the recalibrated values.
 */
public class PreambleParser {
    public static final String LOG_TAG = "PreambleParser";
    ConfigParameter configParameter;

    /**
     * Cleared on the first probed sample at or beyond either start threshold and never set back to
     * true, so it reports whether any call so far has crossed them.
     */
    boolean alwaysBetweenStartLowAndHigh = true;
    /**
     * Running minimum and maximum over probed samples only (every hundredth), accumulated across
     * all calls and never reset.
     */
    short lowestSample = Short.MAX_VALUE;
    short highestSample = Short.MIN_VALUE;
    /**
     * Set once a decoded window yields a bit; while false, each window skips a lead-in of base /
     * preambleFactor samples. It is cleared only when a whole call probes no sample past the start
     * thresholds.
     */
    boolean preambleStartFound = false;
    /**
     * Set by the two-argument findPreamble and kept for later one-argument calls. When true, a
     * found preamble does not write the recalibrated values back to configParameter.
     */
    boolean keepOldValue = false;

    public static final int PREAMBLE_DATA_COUNT = 30;    // number of 10-bit preamble units covered by one evaluation window
    /**
     * Bits per preamble unit; decoded bits are compared in windows of this many.
     */
    public static final int DATA_LENGTH = 10;

    /**
     * Bit pattern for one 0x5 unit, with bits 2, 3, 6, 7 and 9 set. A decoded bit is 1 when its
     * run's first sample is non-negative and 0 when it is negative.
     */
    public static BitSet X_5 = new BitSet(DATA_LENGTH);

    static {
        X_5.set(2);
        X_5.set(3);
        X_5.set(6);
        X_5.set(7);
        X_5.set(9);
    }

    /**
     * Complement within the 10 bits, matching the same unit when the waveform polarity is
     * reversed; cloning keeps X_5 itself unchanged by the flip.
     */
    public static BitSet X_5_INVERTED = (BitSet) X_5.clone();

    static {
        X_5_INVERTED.flip(0, DATA_LENGTH);
    }

    /**
     * Pattern for a 0x6 unit, bits 1, 4, 6, 7 and 9; two of these after the 0x5 run end the
     * preamble.
     */
    public static BitSet X_6 = new BitSet(DATA_LENGTH);

    static {
        X_6.set(1);
        X_6.set(4);
        X_6.set(6);
        X_6.set(7);
        X_6.set(9);
    }

    public static BitSet X_6_INVERTED = (BitSet) X_6.clone();

    static {
        X_6_INVERTED.flip(0, DATA_LENGTH);
    }

    /**
     * START_RATIO scales the amplitude base to the lower edge of the data band, and the data
     * thresholds to the start thresholds; END_RATIO scales the data thresholds to the end
     * thresholds.
     */
    public static final double START_RATIO = 0.6;
    public static final double END_RATIO = 0.3;
    /**
     * Fraction of window samples that must fall in the data band before decoding; below half of it
     * the probe jumps ahead to the window start.
     */
    public static final double MINIMUM_SAMPLE_RATE = 0.78;
    /**
     * The upper edge of the data band is the amplitude base plus 40 percent.
     */
    public static final double AMPLITUDE_VARIANCE = 0.4;

    public PreambleParser(ConfigParameter configParameter) {
        this.configParameter = configParameter;
    }

    /**
     * Stores the flag in the instance, so it also governs later calls of the one-argument form.
     */
    public int findPreamble(boolean keepOldValue, short[] amplitudeArray) {
        this.keepOldValue = keepOldValue;
        return findPreamble(amplitudeArray);
    }

    /**
     * Returns the index of the sample whose sign change completed the second 0x6 unit. Returns -1
     * if the data is null or empty, if a window would run past the array end, or if no preamble is
     * found.
     */
    public int findPreamble(short[] amplitudeArray) {

        if (null == amplitudeArray || amplitudeArray.length <= 0) {
            // no data
            return -1;
        }

        // Band used to score windows: with an amplitude base of 1000, samples with absolute value
        // from about 600 to about 1400 count, since (int) truncates the products.
        double amplitudeBase = configParameter.getAmplitudeBase();
        int dataLowRange = (int) (amplitudeBase * START_RATIO);
        int dataHighRange = (int) (amplitudeBase * (1 + AMPLITUDE_VARIANCE));

        short dataLowThreshold = configParameter.getDataLowThreshold();
        short dataHighThreshold = configParameter.getDataHighThreshold();
        short startLowThreshold = configParameter.getStartLowThreshold();
        short startHighThreshold = configParameter.getStartHighThreshold();
        short endLowThreshold = configParameter.getEndLowThreshold();
        short endHighThreshold = configParameter.getEndHighThreshold();
        short preambleFactor = configParameter.getPreambleFactor();
        short inputWaveDirection = configParameter.getInputWaveDirection();

        // Stride between probed samples in the outer scan.
        short incrementCount = 100;

        // Samples per bit, by integer division; 48000 Hz input at 2400 baud gives 20. It stays 0
        // if either rate is 0, which makes base and every window empty, so no window is ever
        // scored. base then spans 30 units of 10 bits: 20 * 10 * 30 = 6000 samples.
        int samplesPerBaud = 0;
        if (configParameter.getBaudRate() != 0 && configParameter.getInputFrequency() != 0) {
            samplesPerBaud = configParameter.getInputFrequency() / configParameter.getBaudRate();
        }

        configParameter.getMinSampleCount();
        // Longest same-sign run read as one bit; runs up to 20 times this give two bits, and
        // longer runs stop decoding.
        short endLimit = configParameter.getMaxSampleCount();

        // effort to pick just 300 bit 
        int base = samplesPerBaud * DATA_LENGTH * PREAMBLE_DATA_COUNT;

        Log.v(LOG_TAG, "   DATA RANGE LOW : [" + dataLowRange + "]");
        Log.v(LOG_TAG, "   DATA RAMGE HIGH: [" + dataHighRange + "]");

        Log.v(LOG_TAG, "Start evaluating waveform ...");

        // Remains true only if no probed sample reaches a start threshold; it is checked after the
        // loop.
        boolean neverPassedStartThreshold = true;


        // Shared by every evaluated window and cleared before each decode, so bits never carry
        // from one window into another.
        BitSet bitSet = new BitSet(amplitudeArray.length);

        // Per-sign extremes of the probed samples, used only in the final log lines; highestNumber
        // is reused for the computed amplitude base.
        short highestNumber = Short.MIN_VALUE;
        short lowestPositive = Short.MAX_VALUE;
        short largestPositive = Short.MIN_VALUE;
        short lowestNegative = Short.MAX_VALUE;
        short largestNegative = Short.MIN_VALUE;


        // Probes every hundredth sample. index can also jump forward to a poor window's start, and
        // the stride then resumes from there.
        for (int index = 0; index < amplitudeArray.length; index = index + incrementCount) {
            short currentAmp = amplitudeArray[index];
            if (currentAmp >= 0) {
                if (currentAmp > largestPositive) {
                    largestPositive = currentAmp;
                }
                if (currentAmp < lowestPositive) {
                    lowestPositive = currentAmp;
                }
            } else {
                if (currentAmp > largestNegative) {
                    largestNegative = currentAmp;
                }
                if (currentAmp < lowestNegative) {
                    lowestNegative = currentAmp;
                }
            }

            // Updates the persistent extremes before the threshold test, so they cover every
            // probed sample.
            if (currentAmp < lowestSample) {
                lowestSample = currentAmp;
            }
            if (currentAmp > highestSample) {
                highestSample = currentAmp;
            }


            // Thresholds are inclusive here, while the follow-up checks treat a sample strictly
            // between them as inside.
            if (currentAmp <= startLowThreshold || currentAmp >= startHighThreshold) {
                alwaysBetweenStartLowAndHigh = false;

                // check that the next 2 samples are outside the start thresholds too
                boolean passedStartPoint = true;
                // A probe at the array's end with no neighbours still passes. A single in-band
                // neighbour rejects the probe, and the next sample is checked before the one after
                // it.
                if (index + 1 < amplitudeArray.length) {
                    if (amplitudeArray[index + 1] > startLowThreshold && amplitudeArray[index + 1] < startHighThreshold) {
                        passedStartPoint = false;
                    } else {
                        if (index + 2 < amplitudeArray.length) {
                            if (amplitudeArray[index + 2] > startLowThreshold && amplitudeArray[index + 2] < startHighThreshold) {
                                passedStartPoint = false;
                            }
                        }
                    }
                }

                if (passedStartPoint) {
                    int plusCount = 0;
                    int skipCount = 0;    //need to skip some before analyzing the signal.
                    // Before any bit has been decoded, the window starts after a lead-in: with
                    // base 6000 and preambleFactor 4, it skips 1500 samples and scores the next
                    // 4500. Once preambleStartFound is set, or with a factor of 0, the whole 6000
                    // samples from the probe are scored.
                    if (!preambleStartFound && preambleFactor != 0) {
                        skipCount = base / preambleFactor;
                        plusCount = base - skipCount;
                    } else {
                        plusCount = base;
                    }

                    int count = 0;
                    int startPoint = index + skipCount;

                    Log.v(LOG_TAG, "     Evaluating start position [" + startPoint + "] (" + currentAmp + ") out of [" + amplitudeArray.length + "]");
                    int endPoint = startPoint + plusCount;
                    // A window that does not fit ends the whole call with -1, not just this probe.
                    if (endPoint > amplitudeArray.length) {
                        return -1;
                    }
                    for (int i = startPoint; i < endPoint; i++) {

                        short targetam = amplitudeArray[i];
                        // Counts samples whose magnitude is inside the band, on both signs.
                        if (Math.abs(targetam) >= dataLowRange && Math.abs(targetam) <= dataHighRange) {
                            ++count;
                        }
                    }
                    // A window with no in-band sample is skipped without decoding, and so is an
                    // empty window.
                    if (count != 0 && plusCount != 0) {
                        double score = (double) count / (double) plusCount;

                        {
                            Log.d(LOG_TAG, " Data in range [" + score + "]. Minimum [" + MINIMUM_SAMPLE_RATE + "] - " + count + "/" + plusCount + " (from " + startPoint + " to " + endPoint + ")");
                        }

                        // Example: 3000 of 4500 gives 0.67, below 0.78, so nothing is decoded.
                        // 1500 of 4500 gives 0.33, below 0.39, so the probe also jumps to the
                        // window start.
                        if (score < MINIMUM_SAMPLE_RATE) {
                            if (score < MINIMUM_SAMPLE_RATE / 2) {
                                index = startPoint;
                            }
                        } else {
                            // Decoding runs from the window start to the array end, not just to
                            // endPoint, with all counters fresh for this window.
                            bitSet.clear();


                            Log.d(LOG_TAG, " Find 5/6: (" + startPoint + " - " + amplitudeArray.length + "): " + (amplitudeArray.length - startPoint));

                            // Incremental means of the positive and of the non-positive samples.
                            // Each update adds (value - mean) / n using integer division, so the
                            // results are truncated averages.
                            int runningAverageSamplePositive = 0;
                            int countingPositiveSamples = 0;

                            int runningAverageSampleNegative = 0;
                            int countingNegativeSamples = 0;

                            // previousAmplitude holds the first sample of the current same-sign
                            // run and equalCount holds its length; an equalCount of 0 means no run
                            // has started yet.
                            short previousAmplitude = 0;
                            short lowestPositiveAmplitude = Short.MAX_VALUE;
                            short highestPositiveAmplitude = Short.MIN_VALUE;
                            short lowestNegativeAmplitude = Short.MAX_VALUE;
                            short highestNegativeAmplitude = Short.MIN_VALUE;

                            int equalCount = 0;
                            int bitCount = 0;

                            int fiveCount = 0;
                            int sixCount = 0;

                            // Bit count at which the first 0x5 was found. Later units are checked
                            // only at multiples of 10 bits past it, which keeps them aligned with
                            // that first unit.
                            int latestConfirmedIndex = 0;

                            // Minimum number of 0x5 units, including the first one found, that
                            // must precede the two 0x6 units.
                            int devider = 4;

                            // Labelled so that a bad or short unit sequence leaves the decode and
                            // returns to probing.
                            decodeLoop:
                            for (int i = startPoint; i < amplitudeArray.length; i++) {
                                final short amplitudeValue = amplitudeArray[i];

                                // Moving average
                                if (amplitudeValue > 0) {
                                    countingPositiveSamples++;
                                    // Zero samples fall to the negative branch below and count
                                    // toward its average.
                                    runningAverageSamplePositive = runningAverageSamplePositive + ((amplitudeValue - runningAverageSamplePositive) / countingPositiveSamples);

                                    //debug
                                    if (amplitudeValue > highestPositiveAmplitude) {
                                        highestPositiveAmplitude = amplitudeValue;
                                    }
                                    if (amplitudeValue < lowestPositiveAmplitude) {
                                        lowestPositiveAmplitude = amplitudeValue;
                                    }
                                } else {
                                    countingNegativeSamples++;
                                    runningAverageSampleNegative = runningAverageSampleNegative + ((amplitudeValue - runningAverageSampleNegative) / countingNegativeSamples);

                                    //debug
                                    if (amplitudeValue > highestNegativeAmplitude) {
                                        highestNegativeAmplitude = amplitudeValue;
                                    }
                                    if (amplitudeValue < lowestNegativeAmplitude) {
                                        lowestNegativeAmplitude = amplitudeValue;
                                    }
                                }

                                // The first sample starts a run; each later sample either extends
                                // that run or closes it.
                                if (equalCount == 0) {
                                    previousAmplitude = amplitudeValue;
                                    equalCount = 1;
                                } else {
                                    // same sign as the previous amplitude: the streak goes on
                                    int sum = Math.abs(previousAmplitude + amplitudeValue);
                                    // The absolute sum equals the sum of absolutes exactly when
                                    // the two samples do not have opposite signs, so a zero sample
                                    // extends a run of either sign. Example: 300 and 500 give 800
                                    // both ways, while 300 and -500 give 200 against 800 and end
                                    // the run.
                                    if (sum == (Math.abs(previousAmplitude) + Math.abs(amplitudeArray[i]))) {
                                        equalCount++;
                                    } else {
                                        int totalBitCount = 0;
                                        // Run length becomes a bit count: with endLimit 12, a run
                                        // of 8 gives one bit, a run of 30 gives two bits, and a
                                        // run of 300 stops this window's decode.
                                        if (equalCount >= 0 && equalCount <= endLimit) {
                                            totalBitCount = 1;
                                        } else if (equalCount > endLimit && equalCount <= endLimit * 20) {
                                            totalBitCount = 2;
                                        } else {
                                            if (equalCount < 0) {
                                                Log.v(LOG_TAG, "   Not enough samples in the streak. count is [" + equalCount + "]");
                                            } else if (equalCount > endLimit * 20) {
                                                Log.v(LOG_TAG, "   Too many samples in the streak. count is [" + equalCount + "]");
                                            }
                                            // Exits the decode for-loop, abandoning this window.
                                            break;
                                        }


                                        if (totalBitCount > 0) {
                                            preambleStartFound = true;
                                        }

                                        // Each bit takes the sign of the run's first sample:
                                        // negative gives 0, and zero or positive gives 1.
                                        for (int bit = 0; bit < totalBitCount; bit++) {
                                            if (previousAmplitude < 0) {
                                                ++bitCount;
                                                bitSet.set(bitCount - 1, false);
                                            } else {
                                                ++bitCount;
                                                bitSet.set(bitCount - 1, true);
                                            }

                                            // Once a 0x5 has been seen, units are checked only at
                                            // 10-bit boundaries from latestConfirmedIndex. Before
                                            // that, every new bit slides a 10-bit window that
                                            // looks for the first 0x5 in either polarity.
                                            if (fiveCount > 0) {
                                                //confirm there is no error between sample
                                                if ((bitCount - latestConfirmedIndex) % DATA_LENGTH == 0) {
                                                    BitSet result = bitSet.get(bitCount - DATA_LENGTH, bitCount);
                                                    BitSet comparison5 = X_5;
                                                    BitSet comparison6 = X_6;

                                                    //check for preferred waveform
                                                    if (inputWaveDirection == 0) {
                                                        comparison5 = X_5_INVERTED;
                                                        comparison6 = X_6_INVERTED;
                                                    }

                                                    // A 0x5 is accepted only before the first 0x6, so
                                                    // the sequence must be 0x5 units followed by 0x6
                                                    // units. Any other unit, including a 0x5 after a
                                                    // 0x6, resets both counts and abandons the window.
                                                    if (sixCount <= 0 && result.equals(comparison5)) {
                                                        ++fiveCount;
                                                    } else if (result.equals(comparison6)) {
                                                        ++sixCount;
                                                    } else {
                                                        Log.v(LOG_TAG, "   This is not 0x5 or 0x6. The test bit set is [" + result + "]");
                                                        Log.v(LOG_TAG, "   Expected 0x5 [" + comparison5 + "] or 0x6 [" + comparison6 + "]");
                                                        fiveCount = 0;
                                                        sixCount = 0;
                                                        break decodeLoop;
                                                    }

                                                    // The second 0x6 completes the preamble; with fewer
                                                    // than four 0x5 units, the window is abandoned
                                                    // instead.
                                                    if (sixCount == 2) {

                                                        Log.d(LOG_TAG, "Number of 5: [" + fiveCount + "]");

                                                        if (fiveCount < devider) {
                                                            Log.v(LOG_TAG, "   Not Enough 0x5 found. Last test bit set is [" + result + "]");
                                                            fiveCount = 0;
                                                            sixCount = 0;
                                                            break decodeLoop;
                                                        }

                                                        Log.i(LOG_TAG, "Positive Number Counter [" + countingPositiveSamples + "].  Average = [" + runningAverageSamplePositive + "]");
                                                        Log.i(LOG_TAG, "Smallest Positive Number [" + lowestPositiveAmplitude + "].  Largest [" + highestPositiveAmplitude + "]");
                                                        Log.i(LOG_TAG, "Negative Number Counter [" + countingNegativeSamples + "].  Average = [" + runningAverageSampleNegative + "]");
                                                        Log.i(LOG_TAG, "Smallest Negative Number [" + lowestNegativeAmplitude + "].  Largest [" + highestNegativeAmplitude + "]");

                                                        // The new amplitude base is the mean of the two
                                                        // average magnitudes; for example, averages of 1000
                                                        // and -900 give 950.
                                                        highestNumber = (short) ((Math.abs(runningAverageSampleNegative) + Math.abs(runningAverageSamplePositive)) / 2);
                                                        Log.w(LOG_TAG, "Ideal Amplitude Base = [" + highestNumber + "]");

                                                        if (!keepOldValue) {
                                                            configParameter.setAmplitudeBase(highestNumber);
                                                        }

                                                        // Derived thresholds are symmetric around zero: a
                                                        // base of 1000 gives data thresholds near ±600,
                                                        // start thresholds near ±360 and end thresholds near
                                                        // ±180, each truncated toward zero by the casts.
                                                        dataLowRange = (int) (highestNumber * START_RATIO);
                                                        dataLowThreshold = (short) -dataLowRange;
                                                        dataHighThreshold = (short) dataLowRange;

                                                        startLowThreshold = (short) (dataLowThreshold * START_RATIO);
                                                        startHighThreshold = (short) (dataHighThreshold * START_RATIO);

                                                        endLowThreshold = (short) (dataLowThreshold * END_RATIO);
                                                        endHighThreshold = (short) (dataHighThreshold * END_RATIO);


                                                        if (!keepOldValue) {
                                                            configParameter.setStartLowThreshold(startLowThreshold);
                                                            configParameter.setStartHighThreshold(startHighThreshold);
                                                            configParameter.setEndLowThreshold(endLowThreshold);
                                                            configParameter.setEndHighThreshold(endHighThreshold);

                                                            configParameter.setDataLowThreshold(dataLowThreshold);
                                                            configParameter.setDataHighThreshold(dataHighThreshold);

                                                            // Also stores the polarity that was set when the
                                                            // first 0x5 was matched.
                                                            configParameter.setInputWaveDirection(inputWaveDirection);
                                                        }

                                                        // Index of the sample that ended the final run,
                                                        // which is the first sample of the run after the
                                                        // preamble's last bit.
                                                        return i;

                                                    }
                                                }
                                            } else if (bitCount >= DATA_LENGTH) {
                                                // the first 0x5 found decides the wave direction
                                                BitSet result = bitSet.get(bitCount - DATA_LENGTH, bitCount);
                                                // X_5 sets direction 1 and its complement sets
                                                // direction 0; a window matching neither is retried
                                                // on the next bit.
                                                if (result.equals(X_5)) {
                                                    ++fiveCount;
                                                    latestConfirmedIndex = bitCount;
                                                    inputWaveDirection = 1;
                                                } else if (result.equals(X_5_INVERTED)) {
                                                    ++fiveCount;
                                                    latestConfirmedIndex = bitCount;
                                                    inputWaveDirection = 0;
                                                }
                                            }
                                        }

                                        // The sign-changing sample starts the next run, with
                                        // length 1.
                                        previousAmplitude = amplitudeArray[i];
                                        equalCount = 1;
                                    }
                                }
                            }
                        }
                    }
                }

                // Any probe at or beyond a start threshold marks the call as having crossed,
                // whether or not its window decoded.
                neverPassedStartThreshold = false;
            }
        }


        // Only a call with no crossing resets preambleStartFound, so the next call again skips the
        // lead-in before scoring windows.
        if(neverPassedStartThreshold){
            preambleStartFound = false;
            Log.w(LOG_TAG, "The waveform sample never passed start threshold");
        }


        Log.i(LOG_TAG, "Smallest Positive Number [" + lowestPositive + "].  Largest [" + largestPositive + "]");
        Log.i(LOG_TAG, "Smallest Negative Number [" + lowestNegative + "].  Largest [" + largestNegative + "]");
        return -1;
    }

    public synchronized boolean isAlwaysBetweenStartLowAndHigh() {
        return alwaysBetweenStartLowAndHigh;
    }

    public synchronized short getLowestSample() {
        return lowestSample;
    }

    public synchronized short getHighestSample() {
        return highestSample;
    }

    /**
     * True once any window in this or an earlier call has decoded a bit, until a call never
     * crosses the start thresholds.
     */
    public synchronized boolean isPreambleStartFound() {
        return preambleStartFound;
    }
}
