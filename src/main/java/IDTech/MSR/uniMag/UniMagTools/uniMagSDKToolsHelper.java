/*
 * Drives a firmware update over a headset-jack card reader: it loads a firmware file into
 * fixed-size blocks, computes CRCs, and sends a challenge, bootload-mode, block-download and
 * end-download command sequence through CommandManage. Received audio is decoded by wavParser,
 * which reports back to this class; DataManage interprets replies and calls back into the download
 * methods. The reader helper is taken by reflection from a uniMagReader, and its configuration is
 * copied into the parser. Requests are refused until the headset is plugged in, configuration is
 * set and a file is loaded. Each send runs under a lock that setCommandSyncSignal must supply
 * first.
 */
package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.Common;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderHelper;
import IDTech.MSR.uniMag.uniMagReaderToolProxy;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.locks.Lock;

public class uniMagSDKToolsHelper implements uniMagReaderToolProxy, wavParser.MsgReceiver {
    private uniMagReaderToolsMsg _cbMagReaderMsg;
    /**
     * Id of the command whose timeout is reported as an update failure; each send resets it to 5,
     * and setCommandFailedResult overwrites it.
     */
    int commandIDWithFailedResult = 0x05;
    int commandFailureCode = 0x00;

    private int NONE_INITIAL = -1;
    /**
     * Default only; readBinFile replaces it with the file length divided by BlockLength.
     */
    private int NumberOfBlock = 53;
    private byte[][] FirmwareData = null;
    /**
     * Zero-based index of the block being sent; sendBlocks resets it and
     * sendCommandDownloadNextBINBlock sets it.
     */
    private int nCount = 0;
    /**
     * 256 for a plain firmware file and 258 for an encrypted one; the choice also sets the
     * challenge length and the block packet layout.
     */
    private short BlockLength = 256;//or 258

    private boolean bConfigParams = false;
    /**
     * Starts at -1, which the 16-bit masking in update_crc_ccitt treats like 0xFFFF; it stays -1
     * if no file has been loaded.
     */
    private int CRC_Total = -1;
    private int P_CCITT = 0x1021;
    /**
     * Lookup table for update_crc_ccitt, built on first use.
     */
    private int[] crc_tabccitt = new int[256];
    private boolean crc_tabccitt_init = false;
    private boolean bReadBinFileState = false;
    /**
     * Volatile so that a plug-state change made by the callbacks on one thread is seen by threads
     * calling getChallenge or updateFirmware.
     */
    private volatile boolean _isHeadsetPlugIn = false;
    private int nChallengeResult = 0;

    private StructConfigParameters myConf = null;
    private uniMagReaderHelper myUniMagReaderHelper = null;

    private CommandManage _mCmdManage = null;
    private DataManage mDataManage = null;
    private wavParser myWavParser = null;
    private Lock mCommandLock = null;


    /**
     * Wires the parts together: the parser reports to this object, and CommandManage gets the
     * parser plus this object as its reader helper.
     */
    public uniMagSDKToolsHelper(uniMagReaderToolsMsg msg, Context cnt) {
        _cbMagReaderMsg = msg;
        myWavParser = new wavParser();
        myWavParser.setSaveLogEnable(false);
        myWavParser.setMsgReceiver(this);
        mDataManage = new DataManage(this, msg);
        _mCmdManage = new CommandManage(msg, cnt);
        _mCmdManage.setWaveParser(myWavParser);
        _mCmdManage.setReaderHelper(this);
    }

    /**
     * Returns the block length (256 or 258), not the number of blocks.
     */
    public int getBINFileBlockNumber(){
        return BlockLength;
    }

    /**
     * Sets BlockLength before reading, because readBinFile splits the file by it.
     */
    public boolean setFirmwareBINFile(String strBINFilePath){
        BlockLength = 256;
        bReadBinFileState = false;
        if(readBinFile(strBINFilePath)){//read bin file;
            bReadBinFileState = true;
        }
        return bReadBinFileState;
    }

    public boolean setFirmwareEncryptedBINFile(String strBINFilePath){
        BlockLength = 258;
        bReadBinFileState = false;
        if(readBinFile(strBINFilePath)){//read bin file;
            bReadBinFileState = true;
        }
        return bReadBinFileState;
    }

    /**
     * Gates in order: plugged in, configured, file loaded; only a missing file is reported through
     * the callback (result 203), while the other two cases return false silently.
     */
    public boolean getChallenge(){
        if(!_isHeadsetPlugIn) {
            return false;
        }
        if(!bConfigParams){
            return false;
        }
        if(!bReadBinFileState){
            _cbMagReaderMsg.onReceiveMsgChallengeResult(203, null);
            return false;
        }
        myUniMagReaderHelper.screenOff();
        myUniMagReaderHelper.setFirmwareUpdateRunning(true);
        _mCmdManage.sendCommandGetChallenge(true);
        return true;
    }

    public void setChallengeResult(int result){
        nChallengeResult = result;
    }

    /**
     * Cancels power-up and any pending command first, so the new request does not overlap one in
     * flight.
     */
    public void sendCommandGetVersoin(){
        _mCmdManage.cancelPowerupUnimag(false);
        _mCmdManage.cancelSendCommand();
        _mCmdManage.sendCommandGetVersion(true);
    }

    public void sendCommandGetChallenge(){
        _mCmdManage.cancelPowerupUnimag(false);
        _mCmdManage.cancelSendCommand();
        _mCmdManage.sendCommandGetChallenge(true);
    }

    public void ReceiveCommandReturn(){
        _mCmdManage.cancelPowerupUnimag(false);
        _mCmdManage.cancelSendCommand();
        myUniMagReaderHelper.ReceiveCommandReturn();
    }

    public void setFirmwareUpdateRunning(boolean flag){
        myUniMagReaderHelper.setFirmwareUpdateRunning(flag);
    }

    /**
     * A null challenge skips bootload mode and starts sending blocks at once; otherwise its length
     * must match the file type, e.g. 8 bytes for 256-byte blocks and 24 for 258-byte blocks, else
     * 308 or 309 is reported.
     */
    public boolean updateFirmware(byte[] encryptedChallenge){
        if(!_isHeadsetPlugIn) {
            return false;
        }
        if(!bConfigParams){
            return false;
        }
        if(!bReadBinFileState){
            myUniMagReaderHelper.setFirmwareUpdateRunning(false);
            _cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(306);
            return false;
        }

        if(encryptedChallenge != null){
            if(BlockLength == 256){
                Log.d("****~~~***", "256 block len");
                if(encryptedChallenge.length != 8){
                    myUniMagReaderHelper.setFirmwareUpdateRunning(false);
                    _cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(308);
                    return false;
                }
            }
            if(BlockLength == 258){
                Log.d("****~~~***", "258 block len");
                if(encryptedChallenge.length != 24){
                    myUniMagReaderHelper.setFirmwareUpdateRunning(false);
                    _cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(309);
                    return false;
                }
            }
        }

        myUniMagReaderHelper.screenOff();
        myUniMagReaderHelper.setFirmwareUpdateRunning(true);
        if(encryptedChallenge == null){
            Log.d("****~~~***", "sendBlocks");
            sendBlocks();
        }
        else
            sendCommandEnterBootloadMode(encryptedChallenge);
        return true;
    }

    /**
     * Requires mCommandLock to have been set through setCommandSyncSignal; the challenge bytes are
     * sent as a hex string.
     */
    public void sendCommandEnterBootloadMode(byte[] packet){
        mCommandLock.lock();
        commandIDWithFailedResult = 5;
        _mCmdManage.sendCommandEnterBootloadMode(Common.getHexStringFromBytes(packet), true);
        mCommandLock.unlock();
    }

    public void sendBlocks(){
        nCount = 0;
        sendCommandDownloadBINBlock();
    }

    /**
     * Finds the reader's declared field named myUniMagReaderHelper by reflection, only on the
     * reader's own class, and applies its configuration. If the field is absent or null, the
     * helper stays null and bConfigParams is left as it was.
     */
    public void setUniMagReader(uniMagReader reader){
        Field[] fields = reader.getClass().getDeclaredFields();
        System.out.println("Access all the methods");
        myUniMagReaderHelper = null;
        for (int i = 0; i < fields.length; i++) {
           if(fields[i].getName().compareTo("myUniMagReaderHelper")==0) {
                try {
                    fields[i].setAccessible(true);
                    myUniMagReaderHelper = (uniMagReaderHelper) fields[i].get(reader);
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (IllegalAccessException e2) {
                    e2.printStackTrace();
                }
            }

            // Stops at the first non-null helper, so its configuration is applied once.
            if(myUniMagReaderHelper != null){
                setCfgParas(myUniMagReaderHelper.getConfParams());
                break;
            }
        }
    }

    @Override
    public void setCfgParas(StructConfigParameters theConf){
        myConf = theConf;
        if(myConf != null){
            _mCmdManage.setConfigParams(myConf);
            myWavParser.setFrequenceAudio(myConf.getFrequenceInput());
            myWavParser.setParserSwitch(myConf.getWaveDirection());
            myWavParser.set__High(myConf.get__High());
            myWavParser.set__Low(myConf.get__Low());
            myWavParser.set_High(myConf.get_High());
            myWavParser.set_Low(myConf.get_Low());
            myWavParser.sethighThreshold(myConf.gethighThreshold());
            myWavParser.setlowThreshold(myConf.getlowThreshold());
            myWavParser.setdevice_Apm_Base(myConf.getdevice_Apm_Base());
            myWavParser.setMin(myConf.getMin());
            myWavParser.setMax(myConf.getMax());
            myWavParser.setSampleRate(myConf.getFrequenceInput());
            myWavParser.setBaudRate(myConf.getBaudRate());
            myWavParser.setPreAmbleFactor(myConf.getPreAmbleFactor());
            bConfigParams = true;
        }
    }

    /**
     * Always returns -1.
     */
    public int getVersionInfoAtBootloadMode(){
        return NONE_INITIAL;
    }

    public void WriteLogIntoFile(String message){
        if(myUniMagReaderHelper != null){
            myUniMagReaderHelper.WriteLogIntoFile(message);
        }
    }

    public void ShowVerboseLogInto(String debugTag, String message){
        if(myUniMagReaderHelper != null){
            myUniMagReaderHelper.ShowVerboseLogInto(debugTag, message);
        }
    }

    /**
     * Accepts only a non-empty file whose length is an exact multiple of BlockLength, e.g. 13568
     * bytes with 256-byte blocks gives 53 blocks; a missing file or a read error returns false.
     */
    private boolean readBinFile(String strFilePath) {
        FileInputStream is = null;
        try
        {
            if (Common.isFileExist(strFilePath))
            {
                File file = new File(strFilePath);
                if ((int) file.length() <= 0)
                {
                    return false;
                }

                int magLen = (int) file.length();
                byte[] magBuff = new byte[magLen];
                is = new FileInputStream(strFilePath);
                is.read(magBuff);
                is.close();


                if (magLen % BlockLength > 0)
                {
                    return false;
                }
                else
                {
                    NumberOfBlock = magLen / BlockLength;
                    PadingFirmwareData(magBuff);
                    return true;
                }
            }
        } catch (FileNotFoundException e) {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }catch (IOException e) {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Splits the file into NumberOfBlock rows of BlockLength bytes, then runs one CRC over every
     * byte of every block.
     */
    private void PadingFirmwareData(byte[] magData) {
        int nBINLen = magData.length;
        FirmwareData = null;
        FirmwareData = new byte[NumberOfBlock][BlockLength];

        // readBinFile only passes whole multiples, so this branch copies every block.
        if (nBINLen / BlockLength >= NumberOfBlock) { //bin file holds only whole blocks
            for (int i = 0; i < nBINLen / BlockLength; i++){
                for (int j = 0; j < BlockLength; j++){
                    FirmwareData[i][j] = magData[i * BlockLength + j];
                }
            }
        } else if (nBINLen / BlockLength == NumberOfBlock - 1) { //last block is partial, pad it with 0xFF
            int nLastBlockLen = nBINLen % BlockLength;
            for (int i = 0; i < nBINLen / BlockLength; i++){
                for (int j = 0; j < BlockLength; j++){
                    FirmwareData[i][j] = magData[i * BlockLength + j];
                }
            }
            for (int i = 0; i < nLastBlockLen; i++){
                FirmwareData[nBINLen / BlockLength + 1][i] = magData[(nBINLen / BlockLength + 1) * BlockLength + i];
            }
            for (int i = 0; i < BlockLength - nLastBlockLen; i++){
                FirmwareData[nBINLen / BlockLength + 1][i + nLastBlockLen] = (byte) 0xFF;
            }
        }

        // Reset to -1 so that reloading a file does not continue the previous file's CRC.
        CRC_Total = -1;
        for (int i = 0; i < NumberOfBlock; i++){
            for (int j = 0; j < BlockLength; j++) {
                CRC_Total = update_crc_ccitt(CRC_Total, (char) FirmwareData[i][j]);
            }
        }
    }

    public int getCRCOfBinFile(){
        return CRC_Total;
    }

    // Table-driven CRC-CCITT, most significant bit first
    private int update_crc_ccitt(int crc, char c){
        int tmp;
        int short_c;
        short_c = 0x00ff & (int) c;
        if (!crc_tabccitt_init)
            init_crcccitt_tab();
        tmp = (crc >> 8 & 0x00FF) ^ short_c;
        tmp = tmp & 0x0000ffff;
        crc = (crc << 8 & 0xFFFFFF00) ^ crc_tabccitt[tmp];

        return crc = crc & 0x0000ffff;
    }

    /**
     * Entry i is the CRC of byte i shifted into the top of 16 bits; a negative short means bit 15
     * is set, so the polynomial is XORed in after the shift.
     */
    private void init_crcccitt_tab(){
        int i, j;
        short crc, c;
        for (i=0; i<256; i++) {
            crc = 0;
            c   = (short) (i<<8 & 0xFF00);
            for (j=0; j<8; j++) {
                if ( (crc ^ c) < 0 ) crc = (short) ((crc << 1 & 0xFFFE) ^ P_CCITT);
                else crc = (short) (crc << 1 & 0xFFFE);
                c = (short) (c << 1 & 0xFFFE);
            }
            crc_tabccitt[i] = (int) (crc&0x0000FFFF);
        }
        crc_tabccitt_init = true;
    }

    /**
     * True once the current index is the last block, e.g. with 53 blocks when nCount reaches 52.
     */
    public boolean isFinishedBlockDownload(){
        if(nCount < NumberOfBlock - 1)
            return false;
        else
            return true;
    }

    public int getCurrentBlockNum(){
        return nCount;
    }

    /**
     * Called as replies arrive to move on to the given block index.
     */
    public void sendCommandDownloadNextBINBlock(int blockNum){
        nCount = blockNum;
        sendCommandDownloadBINBlock();
    }

    /**
     * Builds a 261-byte packet: two header bytes, the block index truncated to a byte, then the
     * block data. For 256-byte blocks the last two bytes hold the block's CRC, starting from
     * 0xFFFF, with the high byte first (quotient by 256) and the low byte second (remainder);
     * 258-byte blocks fill the packet with data and add no CRC.
     */
    private void sendCommandDownloadBINBlock(){
        mCommandLock.lock();
        commandIDWithFailedResult = 5;
        commandFailureCode = 0x00;
        // Progress is reported one-based, so the first block shows as 1.
        _cbMagReaderMsg.onReceiveMsgUpdateFirmwareProgress(nCount + 1);

        int crcCal = 0xffff;
        _mCmdManage.cancelPowerupUnimag(false);
        byte[] blockData = new byte[261];
        if(BlockLength == 256){
            for (int j = 0; j < BlockLength; j++) {
                crcCal = update_crc_ccitt(crcCal, (char)FirmwareData[nCount][j]);
            }

            blockData[0] = (byte) 0x5A;
            blockData[1] = (byte) 0x9A;
            blockData[2] = (byte) nCount;
            for (int i = 0; i < BlockLength; i++)
                    blockData[i + 3] = FirmwareData[nCount][i];

            blockData[259] = (byte) (crcCal/BlockLength);//quotient
            blockData[260] = (byte) (crcCal % BlockLength); //remainder
        }
        else if(BlockLength == 258){
            blockData[0] = (byte) 0x5A;
            blockData[1] = (byte) 0x9A;
            blockData[2] = (byte) nCount;
            for (int i = 0; i < BlockLength; i++)
                blockData[i + 3] = FirmwareData[nCount][i];
        }
        _mCmdManage.sendCommandDownloadBINBlock(Common.getHexStringFromBytes(blockData), true);
        mCommandLock.unlock();
    }

    /**
     * Three-byte packet marking the end of the download, sent under the same lock with the failure
     * state reset.
     */
    public void sendCommandEndDownloadBINBlock(){
        mCommandLock.lock();
        commandIDWithFailedResult = 5;
        commandFailureCode = 0x00;
        _mCmdManage.cancelPowerupUnimag(false);
        byte[] blockData = new byte[3];
        blockData[0] = (byte) 0x5A;
        blockData[1] = (byte) 0x9A;
        blockData[2] = (byte) 0xEE;
        _mCmdManage.sendCommandEndDownloadBINBlock(Common.getHexStringFromBytes(blockData), true);
        mCommandLock.unlock();
    }

    public void setCommandFailedResult(int nCmdId, int nActionStatusFailedCode){
        commandIDWithFailedResult = nCmdId;
        commandFailureCode = nActionStatusFailedCode;
    }

    /**
     * Acts only when the timed-out command matches the recorded one: it clears the update-running
     * flag, reports the timeout code as the update result, and resets the id to 5 and the code to
     * 0.
     */
    public void msgCommandTimeout(int nCmdId, int timeOutCode){
        if(nCmdId == commandIDWithFailedResult) {
            if (commandFailureCode != 0x00){
                commandIDWithFailedResult = 0x05;
                myUniMagReaderHelper.setFirmwareUpdateRunning(false);
                _cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(timeOutCode);
                commandFailureCode = 0x00;
            }
            else{
                commandIDWithFailedResult = 0x05;
                myUniMagReaderHelper.setFirmwareUpdateRunning(false);
                _cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(timeOutCode);
                commandFailureCode = 0x00;
            }
        }
    }

    public void release() {
        stopEverything();
    }

    public void stopEverything() {
        _mCmdManage.cancelPowerupUnimag(false);
        _mCmdManage.cancelSendCommand();
    }

    /**
     * Hands the reply to DataManage; if there is none, it reports true.
     */
    public boolean ProcessCommandReturn(byte[] data) {
        if(mDataManage != null) {
            return mDataManage.ProcessCommandResult(data);
        }
        return true;
    }

    /**
     * Ignores its argument and returns the CRC of the loaded file.
     */
    public int getCRCFromBinFile(byte[] firmware){
        return CRC_Total;
    }

    @Override
    public void msgHeadsetPlugIn() {
        _isHeadsetPlugIn = true;
    }

    @Override
    public void msgHeadsetPlugOut() {
        _isHeadsetPlugIn = false;
        stopEverything();
    }

    @Override
    public void stopSendCommand() {
        stopEverything();
    }

    @Override
    public void setCommandSyncSignal(Lock l)  { mCommandLock = l; }
}
