/*
 * Turns a hex command string into the full string that CommandManageXCommHelper plays back. The
 * frame is a lead-in of "KK" pairs, a fixed preamble, the command, usually a one-byte XOR checksum
 * as two hex digits, and a trailing run of "KK" pairs. Each pair counts for 20 ms, so the lead-in
 * and tail lengths come from millisecond spans. The layout depends on StateMachine.commandID,
 * which CommandManage sets before calling: ID 6 appends a baud-rate byte, and IDs 8 and 9
 * (two-argument send only) omit the checksum. setConfigParams must run first, because the power-up
 * time, baud rate and shuttle channel are read from it.
 */
package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;

public class CommandManageHelper {
    private StructConfigParameters myCfgParams = null;
    private CommandManageXCommHelper _myCmdXCommHelper = null;
    /**
     * These three values also appear as literals in the packaging methods, which never read the
     * fields.
     */
    private final int _nPowerupAfterCMD = 6000;
    private final int iFactor = 20;
    private final String str_preamble = "FF00FF00FF00";

    public CommandManageHelper(Context context) {
        this._myCmdXCommHelper = new CommandManageXCommHelper();
    }

    public void sendCommandByString(String strCommand) {
        String strPackage;
        if (6 == StateMachine.commandID) {
            // A fixed 200 ms lead-in gives 10 pairs and the 50000 ms tail gives 2500 pairs; the
            // configured rate is turned into a decimal string for getBaudRateHex.
            strPackage = packageCommandSetBaudRate(200, strCommand, Integer.toString(this.myCfgParams.getBaudRate()), 50000);
        } else {
            // A configured power-up time under 20 ms makes packageCommand return null, and that
            // null is passed to beginSendCommand.
            strPackage = packageCommand(this.myCfgParams.getPowerupLastBeforeCMD(), strCommand, 6000);
        }
        this._myCmdXCommHelper.beginSendCommand(strPackage, false);
    }

    /**
     * bNoLRC is not read; the checksum is dropped only when the command ID is 8 or 9.
     */
    public void sendCommandByString(String strCommand, boolean bNoLRC) {
        String strPackage;
        if (6 == StateMachine.commandID) {
            strPackage = packageCommandSetBaudRate(200, strCommand, Integer.toString(this.myCfgParams.getBaudRate()), 50000);
        } else if (8 == StateMachine.commandID || 9 == StateMachine.commandID) {
            strPackage = packageCommand(this.myCfgParams.getPowerupLastBeforeCMD(), strCommand, 6000, true);
        } else {
            strPackage = packageCommand(this.myCfgParams.getPowerupLastBeforeCMD(), strCommand, 6000);
        }
        this._myCmdXCommHelper.beginSendCommand(strPackage, false);
    }

    public void cancelSendCommand() {
        this._myCmdXCommHelper.stopSendCommand();
    }

    public void setConfigParams(StructConfigParameters myCfgParams) {
        this.myCfgParams = myCfgParams;
        if (this._myCmdXCommHelper != null) {
            this._myCmdXCommHelper.setConfigParams(myCfgParams);
        }
    }

    private String packageCommand(int nTimeMSPowerupLast, String strCommand, int nTimeMSPowerupAfterCommand) {
        int i;
        String strPackage = "";
        String close = "";
        // Integer division drops the remainder, so 130 ms gives 6 pairs and the last 10 ms is
        // lost.
        int nLoopBeforeCMD = nTimeMSPowerupLast / 20;
        if (nLoopBeforeCMD <= 0) {
            return null;
        }
        int nLoopAfterCMD;
        // The lead-in is built one pair at a time; a 6000 ms span gives 300 pairs, or 600
        // characters.
        for (i = 0; i < nLoopBeforeCMD; i++) {
            strPackage = new StringBuilder(String.valueOf(strPackage)).append("KK").toString();
        }
        nLoopAfterCMD = nTimeMSPowerupAfterCommand / 20;
        for (i = 0; i < nLoopAfterCMD; i++) {
            close = new StringBuilder(String.valueOf(close)).append("KK").toString();
        }
        // The checksum covers only the command, not the preamble or the padding.
        return strPackage + "FF00FF00FF00" + strCommand + getLRC(strCommand) + close;
    }

    private String packageCommand(int nTimeMSPowerupLast, String strCommand, int nTimeMSPowerupAfterCommand, boolean bNoLRC) {
        int i;
        String strPackage = "";
        String close = "";
        int nLoopBeforeCMD = nTimeMSPowerupLast / 20;
        if (nLoopBeforeCMD <= 0) {
            return null;
        }
        int nLoopAfterCMD;
        for (i = 0; i < nLoopBeforeCMD; i++) {
            strPackage = new StringBuilder(String.valueOf(strPackage)).append("KK").toString();
        }
        nLoopAfterCMD = nTimeMSPowerupAfterCommand / 20;
        for (i = 0; i < nLoopAfterCMD; i++) {
            close = new StringBuilder(String.valueOf(close)).append("KK").toString();
        }
        // The checksum is computed even when the result leaves it out.
        String strLCR = getLRC(strCommand);
        return bNoLRC ? strPackage + "FF00FF00FF00" + strCommand + close : strPackage + "FF00FF00FF00" + strCommand + strLCR + close;
    }

    private String packageCommandSetBaudRate(int nTimeMSPowerupLast, String strCommand, String strBaudRate, int nTimeMSPowerupAfterCommand) {
        int i;
        String strPackage = "";
        String close = "";
        int loopBeforeCMD = nTimeMSPowerupLast / 20;
        if (loopBeforeCMD <= 0) {
            return null;
        }
        int loopAfterCMD;
        for (i = 0; i < loopBeforeCMD; i++) {
            strPackage = new StringBuilder(String.valueOf(strPackage)).append("KK").toString();
        }
        loopAfterCMD = nTimeMSPowerupAfterCommand / 20;
        for (i = 0; i < loopAfterCMD; i++) {
            close = new StringBuilder(String.valueOf(close)).append("KK").toString();
        }
        // The baud byte and the "03" suffix join the command before the checksum is taken, so the
        // LRC covers them as well.
        String numString = new StringBuilder(String.valueOf(strCommand)).append(getBaudRateHex(strBaudRate)).append("03").toString();
        return strPackage + "FF00FF00FF00" + numString + getLRC(numString) + close;
    }

    /**
     * XORs every byte decoded from the hex string, for example "0A0B" gives 0x0A ^ 0x0B = 0x01,
     * written as "01". Masking with 255 keeps a negative byte such as 0x80 as "80". An empty
     * string throws ArrayIndexOutOfBoundsException at bCommand[0].
     */
    private String getLRC(String strData) {
        int i;
        byte[] bCommand = getByteArray(strData);
        byte bLRC = bCommand[0];
        for (i = 1; i < bCommand.length; i++) {
            bLRC = (byte) (bLRC ^ bCommand[i]);
        }
        return String.format("%02x", Integer.valueOf(255 & bLRC));
    }

    /**
     * Maps the decimal rate to a low-bit index: 2400→3, 4800→4, 19200→6, and 9600, 38400 or any
     * other string→5. That index is ORed with the configured shuttle channel, so channel 0x10 with
     * "4800" gives 0x14, formatted as "14".
     */
    private String getBaudRateHex(String strName) {
        String newName = strName;
        int nIndex = 5;
        if (newName.compareTo("38400") == 0) {
            nIndex = 5;
        } else if (newName.compareTo("19200") == 0) {
            nIndex = 6;
        } else if (newName.compareTo("9600") == 0) {
            nIndex = 5;
        } else if (newName.compareTo("4800") == 0) {
            nIndex = 4;
        } else if (newName.compareTo("2400") == 0) {
            nIndex = 3;
        }
        byte byBaudRate = (byte) (this.myCfgParams.getShuttleChannel() | nIndex);
        Object[] objArr = new Object[1];
        objArr[0] = Byte.valueOf(byBaudRate);
        return String.format("%02x", objArr);
    }

    /**
     * The array is sized to the character count, but only the first half is filled; the zero tail
     * leaves an XOR checksum unchanged. A trailing odd digit is ignored. A non-hex character reads
     * as 0xF, because Character.digit returns -1 and that is masked with 15. A null argument
     * throws IllegalArgumentException.
     */
    private byte[] getByteArray(String hexString) {
        if (hexString != null) {
            hexString = hexString.toLowerCase();
            int i = 0;
            int l = hexString.length();
            byte[] out = new byte[l];
            while (i < l / 2) {
                out[i] = (byte) (((byte) ((byte) ((Character.digit(hexString.charAt((i * 2) + 0), 16) & 15) << 4)) | ((byte) (Character.digit(hexString.charAt((i * 2) + 1), 16) & 15))) & 0xff);
                i++;
            }
            return out;
        }
        throw new IllegalArgumentException("this hexString must not be empty");
    }
}
