/*
 * Interprets a reader's reply to the command recorded in StateMachine.commandID and advances the
 * challenge and firmware-download sequence. It does this through uniMagSDKToolsHelper calls and
 * uniMagReaderToolsMsg callbacks. Every reply is logged first, then the command-specific checks
 * decide whether to report a result, send the next block or finish the download.
 */
package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.uniMag.Common;

public class DataManage {
    public DataManage(uniMagSDKToolsHelper helper, uniMagReaderToolsMsg msg) {
        mReaderHelper = helper;
        mCallback = msg;
    }

    /**
     * Returns false only when a challenge reply (ID 10) is too short or has an unknown pattern.
     * Every other case, including a block reply with a mismatched number or an unknown command ID,
     * returns true.
     */
    public boolean ProcessCommandResult(byte[] ret) {
        mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:ID=" + StateMachine.commandID, "*** Ret = " + Common.getHexStringFromBytes(ret));
        mReaderHelper.WriteLogIntoFile("TOOL_CommandID=" + StateMachine.commandID + ",Result=" + Common.getHexStringFromBytes(ret));

        switch (StateMachine.commandID) {
            case 10://challenge
                if (ret.length >= 2) {
                    // Success needs a first byte of 6, a second of 2, and 3 as the second-to-last
                    // byte. It reports 201 and clears the firmware-running state.
                    if (6 == ret[0] && 2 == ret[1] && 3 == ret[ret.length - 2]) {//done
                        mReaderHelper.setChallengeResult(201);
                        mReaderHelper.ReceiveCommandReturn();

                        mReaderHelper.setFirmwareUpdateRunning(false);
                        mCallback.onReceiveMsgChallengeResult(201, ret);
                    } else if (6 == ret[0] && (byte) 0x56 == ret[1]) {
                        mReaderHelper.stopEverything();
                        mReaderHelper.setChallengeResult(205);
                        mCallback.onReceiveMsgChallengeResult(205, ret);
                    } else {

                        return false;
                    }
                } else {

                    return false;
                }
                break;
            case 11://update firmware
                // Everything is stopped and given 500 ms to settle before block sending begins. An
                // interrupt during that wait is only printed.
                if (6 == ret[0]) {
                    mReaderHelper.stopEverything();

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mReaderHelper.sendBlocks();
                }
                break;
            case 8://download block

                if (ret.length < 2) break;
                byte blk = (byte) ret[1];

                // A block is accepted only when the reply echoes the current block number.
                // Otherwise nothing is sent and the sequence waits.
                if (6 == ret[0] && blk == mReaderHelper.getCurrentBlockNum()) {
                    mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:", "******* download BLK #" + blk + " Okay!");

                    if (!mReaderHelper.isFinishedBlockDownload()) {
                        // blk + 1 is computed as an int, so the next block number does not wrap
                        // inside the byte.
                        mReaderHelper.sendCommandDownloadNextBINBlock(blk + 1);
                    } else {
                        mCallback.onReceiveMsgUpdateFirmwareProgress(90);
                        mReaderHelper.sendCommandEndDownloadBINBlock();
                    }
                }
                break;
            case 9://end download
                // The whole reply is logged here before the length test below.
                mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:", "end download:" + Common.getHexStringFromBytes(ret));
                // Completion needs exactly two bytes, 6 then 0xEE. It reports progress 100 and
                // result 301, and resets the challenge result to 0.
                if (ret.length == 2 && 6 == ret[0] && (byte) 0xEE == ret[1]) {
                    mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:", "******* download Okay!");
                    mReaderHelper.ReceiveCommandReturn();

                    mCallback.onReceiveMsgUpdateFirmwareProgress(100);

                    mReaderHelper.setFirmwareUpdateRunning(false);
                    mCallback.onReceiveMsgUpdateFirmwareResult(301);
                    mReaderHelper.setChallengeResult(0);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private uniMagSDKToolsHelper mReaderHelper = null;
    private uniMagReaderToolsMsg mCallback = null;
}
