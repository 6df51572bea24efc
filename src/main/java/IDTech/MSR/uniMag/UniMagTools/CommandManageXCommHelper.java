/*
 * Turns a command string into an 8-bit stereo pulse clip and plays it through an AudioTrack on a
 * worker thread; it can also dump a byte buffer to a WAV file. beginSendCommand stops any running
 * sender, waits for its thread to end, then starts a ThreadToSendCommand. That thread raises the
 * shared running flag and calls CreateCommunicateWave. CreateCommunicateWave turns each character
 * pair into four bursts through toByteArray and getWaveBufferDataByFlag, plays them, and holds the
 * track until stopSendCommand clears the flag under mCommThreadLock. setConfigParams must be
 * called first, because the output rate and wave direction are read from it.
 */
package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.Common;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CommandManageXCommHelper {
    public void setConfigParams(StructConfigParameters cfgParams) {
        myCfgParams = cfgParams;
    }

    /**
     * Sends are serialised. The old thread must be fully gone before the new one starts, because
     * the new thread sets the shared running flag back to true. If the old one were still polling,
     * it would see that and keep its AudioTrack playing.
     */
    public void beginSendCommand(String command, boolean bLoop) {
        Thread oldThread = _mThreadPlay;
        stopSendCommand();
        if (oldThread != null) {
            // Polls every 10 ms instead of joining. An interrupt during the wait is only printed,
            // and the wait goes on.
            while (oldThread.isAlive()) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        _mThreadPlay = new ThreadToSendCommand(command, bLoop);
        _mThreadPlay.start();
    }

    /**
     * Clears the flag that CreateCommunicateWave polls, then interrupts and forgets the current
     * thread. Both steps run under mCommThreadLock, so they cannot interleave with the flag reads
     * in the player. Calling this when nothing is playing is harmless.
     */
    public void stopSendCommand() {
        mCommThreadLock.lock();
        ThreadStateOfXComm.bRunning = false;
        mCommThreadLock.unlock();
        mCommThreadLock.lock();
        if (_mThreadPlay != null)
            _mThreadPlay.interrupt();
        _mThreadPlay = null;
        mCommThreadLock.unlock();
    }

    /**
     * Builds the whole clip in memory, plays it with a static AudioTrack, and blocks the calling
     * thread until the running flag drops or the thread is interrupted.
     */
    private void CreateCommunicateWave(String strCMD, boolean bLoop) {
        int freq = myCfgParams.getFrequenceOutput();
        // Each character becomes one byte holding a 4-bit value, so "9c" yields {9, 12}, not a
        // single byte.
        byte[] _CMD = toByteArray(strCMD);
        List<byte[]> waveTmpList = new ArrayList();
        if (_CMD != null)
            for (int i = 0; i < _CMD.length / 2; i++) {
                byte status1, status2, strength1, strength2;
                byte byteA = _CMD[(2 * i)];
                byte byteB = _CMD[(2 * i + 1)];
                // The low two bits of each byte are the status and the next two are the strength.
                // For example, 9 (binary 1001) gives status 1 and strength 2, and 12 (1100) gives
                // status 0 and strength 3.
                status1 = (byte) (byteA & 0x03);
                strength1 = (byte) (byteA >> 2 & 0x03);
                status2 = (byte) (byteB & 0x03);
                strength2 = (byte) (byteB >> 2 & 0x03);
                byte highA = (byte) (byteA >> 4 & 0x0f);
                byte highB = (byte) (byteB >> 4 & 0x0f);
                // A set high nibble only comes from a non-hex character in toByteArray: 0x7 for
                // 'p' and 0xF for the others. OR-ing the two halves gives 7 or 15, and that flag's
                // burst is repeated four times in place of the usual four bursts.
                if (highB != 0 || highA != 0) {
                    byte sttMix = (byte) (highA | highB);
                    byte[] bA1 = getWaveBufferDataByFlag(sttMix, (int) freq);
                    waveTmpList.add(bA1);
                    waveTmpList.add(bA1);
                    waveTmpList.add(bA1);
                    waveTmpList.add(bA1);
                } else {
                    byte[] bA1 = getWaveBufferDataByFlag(status1, (int) freq);
                    byte[] bB1 = getWaveBufferDataByFlag(status2, (int) freq);

                    byte[] bA2 = getWaveBufferDataByFlag(strength1, (int) freq);
                    byte[] bB2 = getWaveBufferDataByFlag(strength2, (int) freq);

                    // The second character's bursts go before the first's. For "9c" the order is
                    // flag 0, flag 3, flag 1, flag 2.
                    waveTmpList.add(bB1);
                    waveTmpList.add(bB2);
                    waveTmpList.add(bA1);
                    waveTmpList.add(bA2);
                }
            }
        // An empty list, from input shorter than two characters, returns before any AudioTrack is
        // created.
        if (waveTmpList.size() <= 0) {
            return;
        }

        int allLength = 0;
        for (int tIndex = 0; tIndex < waveTmpList.size(); tIndex++) {
            allLength += waveTmpList.get(tIndex).length;
        }

        byte[] waveData = new byte[allLength];

        int pos = 0;
        for (int tIndex = 0; tIndex < waveTmpList.size(); tIndex++) {
            System.arraycopy(waveTmpList.get(tIndex), 0, waveData, pos, waveTmpList.get(tIndex).length);
            pos = pos + waveTmpList.get(tIndex).length;
        }

        waveTmpList.clear();

        // In static mode the buffer size is the full clip length in bytes, so the whole clip is
        // written once before play.
        AudioTrack at = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                freq,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_8BIT,
                allLength,
                AudioTrack.MODE_STATIC);
        // Loop points are given in frames. One stereo 8-bit frame is two bytes, so the end is
        // allLength / 2 - 1, and a count of -1 repeats the clip until stop.
        if (bLoop)
            at.setLoopPoints(0, allLength / 2 - 1, -1);

        at.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
        at.write(waveData, 0, allLength);
        at.play();

        boolean bRunningEx;
        mCommThreadLock.lock();
        bRunningEx = ThreadStateOfXComm.bRunning;
        mCommThreadLock.unlock();
        // Without looping the clip plays once, but the track is still held here until the flag is
        // cleared. An interrupt from stopSendCommand ends the wait at once.
        while (bRunningEx) {
            try {
                Thread.sleep(10L);
                mCommThreadLock.lock();
                bRunningEx = ThreadStateOfXComm.bRunning;
                mCommThreadLock.unlock();
            } catch (InterruptedException e) {
                bRunningEx = false;
            }
        }
        at.stop();
        at.release();
    }

    private static void closeQuietly(RandomAccessFile raf) {
        try {
            raf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each character to its hex value (0–15), one byte per character. Null throws.
     */
    private byte[] toByteArray(String hexString) {
        if (hexString == null)
            throw new IllegalArgumentException("this hexString must not be empty");

        hexString = hexString.toLowerCase();
        byte[] byteArray = new byte[hexString.length()];
        int i = 0;
        for (int i2 = 0; i2 < byteArray.length; i2++) {
            byteArray[i2] = (byte) (Character.digit(hexString.charAt(i), 16) & 0x0F);
            // Character.digit returns -1 for non-hex characters, and masking that gives 0x0F. So
            // 'p' becomes 0x7F and any other non-hex character becomes 0xFF, which
            // CreateCommunicateWave reads as high nibble 7 or 15.
            if (((hexString.charAt(i) < '0') || (hexString.charAt(i) > '9')) &&
                    ((hexString.charAt(i) < 'a') || (hexString.charAt(i) > 'f'))) {
                if (hexString.charAt(i) == 'p')
                    byteArray[i2] |= 0x70;
                else byteArray[i2] |= 0xF0;

            }
            i++;
        }
        return byteArray;
    }

    /**
     * Only 24000 selects the 24 kHz table. Every other rate, including unsupported ones, uses the
     * 48 kHz table, while AudioTrack still plays at the configured rate.
     */
    private byte[] getWaveBufferDataByFlag(byte flag, int _sampleRate) {
        switch (_sampleRate) {
            case 48000:
                return getWaveBufferDataByFlag48K(flag);
            case 24000:
                return getWaveBufferDataByFlag24K(flag);
            default:
                return getWaveBufferDataByFlag48K(flag);
        }
    }

    /**
     * Returns one burst for a 2-bit flag or a marker flag. The burst is ten identical cycles of
     * stereo 8-bit frames.
     */
    private byte[] getWaveBufferDataByFlag48K(byte flag) {
        byte[] b0 = {-128, -128};
        // 8-bit PCM is unsigned, so -128 (0x80) is the midpoint. bP drives the left channel near
        // full scale and the right near zero, and bN does the reverse.
        byte[] bP = {-1, 1};
        byte[] bN = {1, -1};
        int length;
        boolean leadingZero = true;

        // Direction 1 swaps the two polarity frames, which inverts the wave on both channels.
        if (myCfgParams.getDirectionOutputWave() == 1) {
            bP[0] = 1;
            bP[1] = -1;

            bN[0] = -1;
            bN[1] = 1;
        }

        // The flag sets the half-cycle width in frames. A smaller width gives a higher tone.
        switch (flag) {
            case 0://00
                length = 9;
                break;
            case 1://01
                length = 7;
                break;
            case 2://10
                length = 6;
                break;
            case 3://11
                length = 5;
                break;
            case 7://111
                length = 7;
                leadingZero = false;
                break;
            case 15://1111
                length = 11;
                break;
            // CreateCommunicateWave only passes 0–3, 7 or 15, so it never reaches this null
            // result.
            default:
                return null;
        }

        // one cycle: optional zero sample, positive half, zero sample, negative half
        int cycleLength = (leadingZero ? 2 : 0) + 2 + 4 * length;
        // Flag 0 at 48 kHz gives 2 + 2 + 4 * 9 = 40 bytes (20 frames) per cycle, and 400 bytes
        // after the ten repeats.
        byte[] tmpData = new byte[cycleLength];

        int dataPositionIndex = 0;
        if (leadingZero) {
            System.arraycopy(b0, 0, tmpData, 0, 2);
            dataPositionIndex = 2;
        }

        int i = 0;
        while (i < length) {

            System.arraycopy(bP, 0, tmpData, dataPositionIndex, 2);
            i++;
            dataPositionIndex = dataPositionIndex + 2;
        }

        System.arraycopy(b0, 0, tmpData, dataPositionIndex, 2);
        dataPositionIndex = dataPositionIndex + 2;

        i = 0;
        while (i < length) {

            System.arraycopy(bN, 0, tmpData, dataPositionIndex, 2);
            i++;
            dataPositionIndex = dataPositionIndex + 2;
        }

        // The cycle is repeated ten times back to back, so every burst is exactly 10 * cycleLength
        // bytes.
        byte[] dataAll = new byte[cycleLength * 10];

        int tmpDataPointIndex = 0;
        int count = 0;
        while (count < 10) {
            System.arraycopy(tmpData, 0, dataAll, tmpDataPointIndex, cycleLength);
            tmpDataPointIndex = tmpDataPointIndex + cycleLength;
            count++;
        }

        return dataAll;
    }

    /**
     * Same layout as the 48 kHz builder with narrower half-cycles. Here flag 2 drops the leading
     * zero frame instead of flag 7, so flag 2 gives 2 + 4 * 3 = 14 bytes per cycle.
     */
    private byte[] getWaveBufferDataByFlag24K(byte flag) {
        byte[] b0 = {-128, -128};
        byte[] bP = {-1, 1};
        byte[] bN = {1, -1};
        int length;
        boolean leadingZero = true;

        if (myCfgParams.getDirectionOutputWave() == 1) {
            bP[0] = 1;
            bP[1] = -1;

            bN[0] = -1;
            bN[1] = 1;
        }

        switch (flag) {
            case 0://00
                length = 4;
                break;
            case 1://01
                length = 3;
                break;
            case 2://10
                length = 3;
                leadingZero = false;
                break;
            case 3://11
                length = 2;
                break;
            case 7://111
                length = 6;
                break;
            case 15://1111
                length = 5;
                break;
            default:
                return null;
        }

        // one cycle: optional zero sample, positive half, zero sample, negative half
        int cycleLength = (leadingZero ? 2 : 0) + 2 + 4 * length;
        byte[] tmpData = new byte[cycleLength];

        int dataPositionIndex = 0;
        if (leadingZero) {
            System.arraycopy(b0, 0, tmpData, 0, 2);
            dataPositionIndex = 2;
        }

        int i = 0;
        while (i < length) {

            System.arraycopy(bP, 0, tmpData, dataPositionIndex, 2);
            i++;
            dataPositionIndex = dataPositionIndex + 2;
        }

        System.arraycopy(b0, 0, tmpData, dataPositionIndex, 2);
        dataPositionIndex = dataPositionIndex + 2;

        i = 0;
        while (i < length) {

            System.arraycopy(bN, 0, tmpData, dataPositionIndex, 2);
            i++;
            dataPositionIndex = dataPositionIndex + 2;
        }

        byte[] dataAll = new byte[cycleLength * 10];

        int tmpDataPointIndex = 0;
        int count = 0;
        while (count < 10) {
            System.arraycopy(tmpData, 0, dataAll, tmpDataPointIndex, cycleLength);
            tmpDataPointIndex = tmpDataPointIndex + cycleLength;

            count++;
        }
        return dataAll;
    }

    /**
     * Carries one command and its loop setting into CreateCommunicateWave. Each send gets a new
     * instance.
     */
    private class ThreadToSendCommand extends Thread {
        private ThreadToSendCommand(String strCMD, boolean bLoop) {
            this.strCMD = strCMD;
            _bLoop = bLoop;
            this.setName("SendCommand");
        }

        public void run() {
            mCommThreadLock.lock();
            // Setting the flag inside the new thread is why beginSendCommand must wait for the
            // previous thread to die first.
            ThreadStateOfXComm.bRunning = true;
            mCommThreadLock.unlock();
            CreateCommunicateWave(strCMD, _bLoop);
        }

        String strCMD;
        boolean _bLoop;
    }

    /**
     * The flag is static, so it is shared by every helper instance. Every read and write in this
     * class goes through mCommThreadLock.
     */
    private static class ThreadStateOfXComm {
        public static boolean bRunning = false;
    }

    /**
     * Writes a WAV file to the SD root: a 44-byte header followed by 50 copies of by. It always
     * returns the file name, including on open, write or interrupt failures, so the name alone
     * does not show success.
     */
    public String writethedata(byte[] by, int xlen) {
        int iCount = 50;
        // The data length written into the header is 50 * xlen, not by.length. xlen is expected to
        // be the per-copy byte count.
        iCount = iCount * xlen;

        Calendar calendar = Calendar.getInstance();
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // The name is made unique by the time to the second, the output rate and a rolling
        // counter.
        String strFileNameExport = String.format("CH_%d_%d_%d_%d_%d_%d.wav",
                dayOfMonth, hourOfDay, minute, second, myCfgParams.getFrequenceOutput(), indexxx);
        int i = 0;
        indexxx++;

        // The counter wraps after it passes 1000, so indices run from 0 to 1000.
        if (indexxx > 1000)
            indexxx = 0;

        String strFilePath = Common.getSDRootFilePath() + File.separator + strFileNameExport;

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(strFilePath, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return strFileNameExport;
        }
        // The fixed fields are filled byte by byte. The last four bytes (the data size) stay zero
        // until they are patched at offset 40.
        byte[] header = new byte[44];
        header[i++] = 'R';
        header[i++] = 'I';
        header[i++] = 'F';
        header[i++] = 'F';
        header[i++] = 0x30;
        header[i++] = 0x00;
        header[i++] = 0x00;
        header[i++] = 0x00;
        header[i++] = 'W';
        header[i++] = 'A';
        header[i++] = 'V';
        header[i++] = 'E';
        header[i++] = 'f';
        header[i++] = 'm';
        header[i++] = 't';
        header[i++] = ' ';
        header[i++] = 16;
        header[i++] = 0;
        header[i++] = 0;
        header[i++] = 0;
        header[i++] = 1;
        header[i++] = 0;
        header[i++] = (byte) 2;
        header[i++] = 0;
        header[i++] = (byte) 0x80;
        header[i++] = (byte) 0xBB;
        header[i++] = 0;
        header[i++] = 0;
        header[i++] = 0;
        header[i++] = 0x77;
        header[i++] = 0x01;
        header[i++] = 0;
        header[i++] = 2;
        header[i++] = 0;
        header[i++] = 8;
        header[i++] = 0;
        header[i++] = 'd';
        header[i++] = 'a';
        header[i++] = 't';
        header[i++] = 'a';
        try {
            raf.write(header);
            // Failures after the file is open close it before returning.
            for (int lupe = 0; lupe < 50; lupe++) {
                raf.write(by);
            }
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(raf);
            return strFileNameExport;
        }

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
            closeQuietly(raf);
            return strFileNameExport;
        }
        try {
            // The header array is reused as a four-byte little-endian scratch buffer. For xlen
            // 400, iCount is 20000 and the RIFF size is 20036 = 0x4E44, written as 44 4E 00 00 at
            // offset 4.
            long totalAudioLen = iCount;//total data
            long totalDataLen = totalAudioLen + 36;
            header[0] = (byte) (totalDataLen & 0xff);
            header[1] = (byte) ((totalDataLen >> 8) & 0xff);
            header[2] = (byte) ((totalDataLen >> 16) & 0xff);
            header[3] = (byte) ((totalDataLen >> 24) & 0xff);
            raf.seek(4);
            raf.write(header, 0, 4);
            raf.seek(24);
            // The rate written at offset 24 comes from the configuration, replacing the
            // placeholder written in the initial header.
            header[0] = (byte) (myCfgParams.getFrequenceOutput() & 0xff);//freq
            header[1] = (byte) ((myCfgParams.getFrequenceOutput() >> 8) & 0xff);
            header[2] = (byte) ((myCfgParams.getFrequenceOutput() >> 16) & 0xff);
            header[3] = (byte) ((myCfgParams.getFrequenceOutput() >> 24) & 0xff);
            raf.write(header, 0, 4);
            raf.seek(28);
            // The byte rate is rate * 2 because each stereo 8-bit frame takes two bytes. At 48000
            // that gives 96000.
            header[0] = (byte) (myCfgParams.getFrequenceOutput() * 2 & 0xff);//bytespersec
            header[1] = (byte) ((myCfgParams.getFrequenceOutput() * 2 >> 8) & 0xff);
            header[2] = (byte) ((myCfgParams.getFrequenceOutput() * 2 >> 16) & 0xff);
            header[3] = (byte) ((myCfgParams.getFrequenceOutput() * 2 >> 24) & 0xff);
            raf.write(header, 0, 4);
            raf.seek(40);
            header[0] = (byte) (iCount & 0xff);//pcmdatalength
            header[1] = (byte) ((iCount >> 8) & 0xff);
            header[2] = (byte) ((iCount >> 16) & 0xff);
            header[3] = (byte) ((iCount >> 24) & 0xff);//pcmdatalength
            raf.write(header, 0, 4);
            raf.close();
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(raf);
            return strFileNameExport;
        }

        return strFileNameExport;
    }

    /**
     * Guards the running flag and _mThreadPlay between caller threads and the sender thread.
     */
    private Lock mCommThreadLock = new ReentrantLock();
    private StructConfigParameters myCfgParams = null;
    private Thread _mThreadPlay = null;
    /**
     * Rolling suffix for WAV file names, advanced on every writethedata call.
     */
    int indexxx = 0;
}
