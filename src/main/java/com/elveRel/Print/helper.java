package com.elveRel.Print;

import android.os.PowerManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton, created lazily by getInstance, holding an outgoing byte buffer, an input
 * stream and a partial wake lock. Callers append with addBytes, read slices with getSendByte and
 * empty the buffer with clearBytes; getWakeLock must run before clearWaitLock, which releases the
 * lock only while it is held.
 */
class helper  {

    private ByteArrayInputStream mInputStream;
    ArrayList<Byte> SendBytes = new ArrayList<Byte>();
    PowerManager.WakeLock wakeLock;


    private static 	helper mHelper = null;
    private helper(){}
    public static helper getInstance() {
        if (mHelper == null) {
            mHelper = new helper();
        }
        return mHelper;
    }

    public void setInputStreamer(ByteArrayInputStream inputStream) {
        mInputStream = inputStream;
    }
    public ByteArrayInputStream getInputStreamer() {
        if (mInputStream != null) return  mInputStream;
        else return  null;
    }

    public boolean addBytes(byte[] b) {
        if (SendBytes == null) {
            SendBytes = new ArrayList<Byte>();
        }

        for (Byte d : b) {
            SendBytes.add(d);
        }
        return true;
    }

    public boolean clearBytes() {
        if (SendBytes != null) SendBytes.clear();
        return true;
    }

    public byte[] getSendByte(int startWIndex, int length) {
        byte[] b = null;
        if (SendBytes != null) {
            b = new byte[length];
            int i = 0;
            // Copies exactly length bytes from startWIndex; a range past the buffer's end makes
            // subList throw IndexOutOfBoundsException.
            List<Byte> arrb = getInstance().SendBytes.subList(startWIndex, startWIndex + length);
            for (Byte c : arrb) {
                b[i] = c;
                i++;
            }
        }
        return b;
    }

    public boolean getWakeLock(PowerManager pm) {
        // A partial wake lock keeps the CPU running even if the screen turns off.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ""+"MyWakelockTag");
        wakeLock.acquire();
        return true;
    }

    public boolean clearWaitLock() {
        if (wakeLock.isHeld()) {wakeLock.release();}
        return true;
    }
}
