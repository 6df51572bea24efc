/*
 * Dispatches each reader response according to the pending command id kept in the shared static
 * StateMachine, checks its byte layout, and turns it into state changes and callbacks.
 * ProcessCommandResult switches on StateMachine.commandID, and checkForamt checks the bytes
 * against StateMachine.commandRequireType; checkForamt can change both of those fields itself.
 * Connection replies set the unit value and the connected flag and then notify the helper. Command
 * replies go to the callback or the auto-config path, after which commandID and commandRequireType
 * are cleared to 0 so the next command can be matched. Replies that come in two parts are
 * collected across calls in the instance fields until the second part arrives.
 */
package IDTech.MSR.uniMag;

public class DataManage {

    /**
     * Holds the first counted reply of a two-part exchange (commands 22 and 24); it is this reply,
     * not the second, that is passed to the callback.
     */
    private byte[] cmdData = null;
    /**
     * Counts the replies received so far for commands 22 and 24. It is reset to 0 once two have
     * been counted, or by resetClrBufferCount.
     */
    private int commandRetCount = 0;

    private uniMagReaderHelper mReaderHelper = null;
    private uniMagReaderMsg mCallback = null;

    /**
     * Neither argument is null-checked, yet both are dereferenced while results are processed, so
     * both must be non-null.
     */
    public DataManage(uniMagReaderHelper helper, uniMagReaderMsg callback) {
        this.mReaderHelper = helper;
        this.mCallback = callback;
    }

    /**
     * Handles the reader's response to the current command.
     * Returns false when the response does not have the expected format.
     */
    public boolean ProcessCommandResult(byte[] data) {

        // Stays 0 unless a branch assigns the message code to report for the current command id.
        int callbackMsg = 0;

        mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:", "******* ID=" + StateMachine.commandID);
        // card data (commands 8 and 23) is not written to the log file
        if (StateMachine.commandID != 8
                && StateMachine.commandID != 23) {
            mReaderHelper.WriteLogIntoFile("DadaManage>>>>ProcessCommandResult:ID=" + StateMachine.commandID + ",data=" + Common.getHexStringFromBytes(data));
        }

        // This verbose log leaves out the data of commands 8 and 23.
        if (StateMachine.commandID != 8
                && StateMachine.commandID != 23) {
            mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:","DadaManage>>>>ProcessCommandResult:ID=" + StateMachine.commandID + ",data=" + Common.getHexStringFromBytes(data));
        }
        // The result is false only when the bytes fail checkForamt or the string checks of cases 9
        // and 25. Unknown ids and ignored replies still return true.
        switch (StateMachine.commandID) {
            /////////// to process conect to device. -- start
            case 1:

                mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:" , "" + Common.getHexStringFromBytes(data));
                // Once connected, a reply for command 1 is ignored and no state changes.
                if (!StateMachine.connectedState) {

                    if (checkForamt(data)) {
                        String str = new String(data);
                        // "100" appearing after the first character selects unit 1. A string that
                        // starts with "IDT" or contains "SPP" after index 0 selects unit 4 when
                        // "MSR3" follows index 0, and unit 2 otherwise.
                        if (str.indexOf("100") > 0) {
                            StateMachine.uniMagUnit = 1;
                            StateMachine.connectedState = true;
                            StateMachine.commandID = 0;
                            StateMachine.commandRequireType = 0;

                            StateMachine.isTriedSetBaudRate = false;
                            mReaderHelper.setConnected();
                        } else if (str.startsWith("IDT") || str.indexOf("SPP") > 0) {
                            if (str.indexOf("MSR3") > 0)
                                StateMachine.uniMagUnit = 4;
                            else StateMachine.uniMagUnit = 2;
                            if (StateMachine.uniMagUnit == 4) {
                                // For unit 4 the channel bits in the reply must match the helper's
                                // shuttle channel. On a mismatch a set-baud-rate command is sent
                                // and the state stays unconnected, so the connection attempt
                                // continues with that command.
                                if (getChannelVal(data) != mReaderHelper.getShuttleChannel()) {
                                    mReaderHelper.sendCommandSetBaudRate();
                                } else {
                                    StateMachine.connectedState = true;
                                    StateMachine.commandID = 0;
                                    StateMachine.commandRequireType = 0;

                                    StateMachine.isTriedSetBaudRate = false;
                                    mReaderHelper.setConnected();
                                }
                            } else {
                                StateMachine.connectedState = true;
                                StateMachine.commandID = 0;
                                StateMachine.commandRequireType = 0;

                                StateMachine.isTriedSetBaudRate = false;
                                mReaderHelper.setConnected();
                            }
                        } else {
                            // Any other string is logged as a failure, but the method still
                            // returns true because the format check passed.
                            mReaderHelper.ShowVerboseLogInto("DadaManage>>>>Connected :", "****failed***");
                        }
                    } else {
                        mReaderHelper.ShowVerboseLogInto("DadaManage>>>>checkForamt:", "****failed***");
                        return false;
                    }
                }
                break;
            case 2:
                if (!StateMachine.connectedState) {
                    if (checkForamt(data)) {
                        // Only an ACK (0x06) in the first byte acts here. A NAK passes checkForamt
                        // under type 2 but changes nothing.
                        if (0x06 == data[0]) {

                            // With command-to-connect enabled, the ACK alone completes the
                            // connection and leaves the unit value at 0.
                            if (mReaderHelper.isCommandToConnectEnabled()) {
                                StateMachine.uniMagUnit = 0;
                                StateMachine.connectedState = true;
                                StateMachine.commandID = 0;
                                StateMachine.commandRequireType = 0;

                                StateMachine.setBaudRateState = true;
                                mReaderHelper.setConnected();
                            } else {
                                // If no unit has been identified yet, the baud-rate command is
                                // cancelled and a fresh connect is started instead of marking the
                                // reader connected.
                                if (StateMachine.uniMagUnit == 0) {
                                    StateMachine.commandRequireType = 0;
                                    StateMachine.setBaudRateState = true;
                                    StateMachine.uniMagUnit = 0;
                                    mReaderHelper.cancelCommandSetBaudRate();

                                    mReaderHelper.toConnect();
                                } else {
                                    StateMachine.connectedState = true;
                                    StateMachine.commandID = 0;
                                    StateMachine.commandRequireType = 0;

                                    StateMachine.isTriedSetBaudRate = false;
                                    mReaderHelper.setConnected();
                                }
                            }
                        }
                    } else {
                        return false;
                    }
                }
                break;
            /////////// to process conect to device. -- end

            /////////// to process general commands. -- start
            case 3:
            case 4:
            case 6:
            case 7:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                // Maps the command id to the callback message code. For example, 16 gives 10 and
                // 12 gives 6; ids 14 to 21 map to 8 to 15 in order. The code is computed before
                // checkForamt, so it is unaffected when that check resets commandID.
                if(3 == StateMachine.commandID)
                    callbackMsg = 1;
                if(4 == StateMachine.commandID)
                    callbackMsg = 2;
                if(6 == StateMachine.commandID)
                    callbackMsg = 3;
                if(7 == StateMachine.commandID)
                    callbackMsg = 4;
                if(14 == StateMachine.commandID)
                    callbackMsg = 8;
                if(15 == StateMachine.commandID)
                    callbackMsg = 9;
                if(16 == StateMachine.commandID)
                    callbackMsg = 10;
                if(17 == StateMachine.commandID)
                    callbackMsg = 11;
                if(18 == StateMachine.commandID)
                    callbackMsg = 12;
                if(19 == StateMachine.commandID)
                    callbackMsg = 13;
                if(20 == StateMachine.commandID)
                    callbackMsg = 14;
                if(21 == StateMachine.commandID)
                    callbackMsg = 15;
                if(12 == StateMachine.commandID)
                    callbackMsg = 6;
                // When connected, the callback gets the raw reply first, then the helper is told a
                // reply arrived, and only then are the command fields cleared.
                if (StateMachine.connectedState) {
                    if (checkForamt(data)) {
                        mCallback.onReceiveMsgCommandResult(callbackMsg, data);
                        mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
                        mReaderHelper.ReceiveCommandReturn();
                        mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
                        StateMachine.commandID = 0;
                        StateMachine.commandRequireType = 0;
                    } else {
                        return false;
                    }
                } else {
                    // command 7 while not connected is reported to the auto config
                    if (7 == StateMachine.commandID) {
                        if (checkForamt(data)) {
                            mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
                            mReaderHelper.ReceiveCommandReturn();
                            mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
                            StateMachine.commandID = 0;
                            StateMachine.commandRequireType = 0;
                            mReaderHelper.AutoConfigMsgCommandResult(4, data);
                        } else {
                            return false;
                        }
                    } else {
                        if (checkForamt(data)) {
                            // The id is read after checkForamt, which may already have set
                            // commandID to 0, so ret reflects that updated value.
                            int ret = StateMachine.commandID;
                            mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
                            mReaderHelper.ReceiveCommandReturn();
                            mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
                            StateMachine.commandID = 0;
                            StateMachine.commandRequireType = 0;
                            if (7 == ret)
                                mReaderHelper.AutoConfigMsgCommandResult(4, data);
                        } else {
                            return false;
                        }
                    }
                }
                break;
            // card data
            case 8:
                // A swipe reply under command 8 is processed only while connected. Otherwise it is
                // ignored and true is returned.
                if (StateMachine.connectedState) {
                    if (checkForamt(data)) {
                        // The first byte is passed separately as the header and the remaining
                        // bytes as card data. For example, a 10-byte reply gives 9 bytes of card
                        // data.
                        byte header = data[0];
                        int len = data.length - 1;
                        byte[] cardData = new byte[len];
                        System.arraycopy(data, 1, cardData, 0, len);
                        mReaderHelper.setSwiptedOkCard();
                        mCallback.onReceiveMsgCardData(header, cardData);
                    } else {
                        return false;
                    }
                }
                break;
            case 9:
                String versionString = new String(data);
                // Accepted only when the reply starts with "IDT" or contains "SPP" after index 0.
                // No checkForamt call is made; the accepted reply goes to auto-config with code 3.
                if (!versionString.startsWith("IDT") && versionString.indexOf("SPP") <= 0) {
                    return false;
                }
                mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
                mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
                StateMachine.commandID = 0;
                StateMachine.commandRequireType = 0;
                mReaderHelper.AutoConfigMsgCommandResult(3, data);
                break;
            case 13:
                callbackMsg = 7;
                if (checkForamt(data)) {
                    mCallback.onReceiveMsgCommandResult(callbackMsg, data);
                    mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
                    mReaderHelper.ReceiveCommandReturn();
                    mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
                    StateMachine.commandID = 0;
                    StateMachine.commandRequireType = 0;
                } else {
                    return false;
                }
                break;
            // the result is reported after the second ACK/NAK; the first one is kept
            case 22:
                callbackMsg = 16;
                // Replies are ignored while not connected. Only replies whose first byte is ACK or
                // NAK are counted, and no format check is applied.
                if (StateMachine.connectedState) {
                    byte tag = data[0];
                    if (0x06 == tag || 0x15 == tag) {
                        if (0 == commandRetCount) {
                            cmdData = data;
                        }
                        commandRetCount++;
                    }
                    mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:", "******* ID=" + StateMachine.commandID + ",data=" + Common.getHexStringFromBytes(data));
                    // A reply that is not ACK or NAK leaves the count unchanged, so only the
                    // second counted reply completes the command.
                    if (commandRetCount >= 2) {
                        commandRetCount = 0;
                        mCallback.onReceiveMsgCommandResult(callbackMsg, cmdData);
                        mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
                        mReaderHelper.ReceiveCommandReturn();
                        mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
                        StateMachine.commandID = 0;
                        StateMachine.commandRequireType = 0;
                    }
                }
                break;
            // card data, accepted also when not connected
            case 23:
                if (checkForamt(data)) {
                    byte header = data[0];
                    int len = data.length - 1;
                    byte[] cardData = new byte[len];
                    System.arraycopy(data, 1, cardData, 0, len);
                    mReaderHelper.setSwiptedOkCard();
                    mCallback.onReceiveMsgCardData(header, cardData);
                } else {
                    return false;
                }
                break;
            // test command
            case 24:
                callbackMsg = 102;
                // A single byte is counted only if it is ACK or NAK. A longer reply is counted
                // only if it starts 0x06, 0x02 and has 0x03 as its second-to-last byte; any other
                // reply is only logged.
                if (data.length == 1) {
                    byte tag = data[0];
                    if (0x06 == tag || 0x15 == tag) {
                        mReaderHelper.WriteLogIntoFile("TestCommand: result = " + Common.getHexStringFromBytes(data));
                        if (0 == commandRetCount) {
                            cmdData = data;
                        }
                        commandRetCount++;
                    }
                } else if (data.length > 1 && 0x06 == data[0] && 0x02 == data[1] && 0x03 == data[data.length - 2]) {
                    try {
                        // Strips the first two and the last two bytes. For example, a 7-byte reply
                        // leaves the 3 bytes at indexes 2 to 4.
                        byte[] temp = new byte[data.length - 4];
                        System.arraycopy(data, 2, temp, 0, data.length - 4);
                        String strOut = new String(temp);
                        mReaderHelper.WriteLogIntoFile("TestCommand: String Result = " + strOut);
                        mReaderHelper.WriteLogIntoFile("TestCommand: Hex Result = " + Common.getHexStringFromBytes(temp));

                    } catch (Exception ex) {
                    }

                    if (0 == commandRetCount) {
                        cmdData = data;
                    }
                    commandRetCount++;
                }
                mReaderHelper.ShowVerboseLogInto("DadaManage>>>>ProcessCommandResult:", "******* ID=" + StateMachine.commandID + ",data=" + Common.getHexStringFromBytes(data));
                // Once two replies are counted, the first stored reply goes to the callback with
                // code 102 and the count goes back to 0.
                if (commandRetCount >= 2) {
                    commandRetCount = 0;
                    mCallback.onReceiveMsgCommandResult(callbackMsg, cmdData);
                    mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
                    mReaderHelper.ReceiveCommandReturn();
                    mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
                    mReaderHelper.WriteLogIntoFile("TestCommand succeeded.");
                    StateMachine.commandID = 0;
                    StateMachine.commandRequireType = 0;
                }
                break;
            // attached reader type
            case 25:
                // The unit is chosen with the same string rules as in case 1.
                String unitString = new String(data);
                if (unitString.indexOf("100") > 0) {
                    StateMachine.uniMagUnit = 1;
                } else if (unitString.startsWith("IDT") || unitString.indexOf("SPP") > 0) {
                    if (unitString.indexOf("MSR3") > 0)
                        StateMachine.uniMagUnit = 4;
                    else StateMachine.uniMagUnit = 2;
                    // For unit 4 a channel mismatch sends the set-baud-rate command. Execution
                    // still continues below, so the unit is reported and the command fields are
                    // cleared.
                    if (StateMachine.uniMagUnit == 4) {
                        if (getChannelVal(data) != mReaderHelper.getShuttleChannel()) {
                            mReaderHelper.sendCommandSetBaudRate();
                        } else {
                            StateMachine.connectedState = true;
                            StateMachine.commandID = 0;
                            StateMachine.commandRequireType = 0;

                            StateMachine.isTriedSetBaudRate = false;
                            mReaderHelper.setConnected();
                        }
                    }
                } else {
                    mReaderHelper.ShowVerboseLogInto("DadaManage>>>>GetAttachedReaderType :", "****failed***");
                    return false;
                }
                mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");
                mReaderHelper.ReceiveCommandReturn();
                mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
                StateMachine.commandID = 0;
                StateMachine.commandRequireType = 0;
                // The unit value is sent as a one-byte array with message code 17.
                byte[] unitData = new byte[] { (byte) StateMachine.uniMagUnit };
                mCallback.onReceiveMsgCommandResult(17, unitData);
                break;
            /////////// to process general commands. -- end

            case 30:
                // No check is made on command 30 replies; each one is passed to auto-config with
                // code 5.
                mReaderHelper.ShowVerboseLogInto("DadaManage>>>>", ">>>>>> ReceiveCommandReturn");

                mReaderHelper.ShowVerboseLogInto("DadaManage>>>>cmdUnknown", ">>>>>> data received");
                StateMachine.commandID = 0;
                StateMachine.commandRequireType = 0;
                mReaderHelper.AutoConfigMsgCommandResult(5, data);
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Keeps only bits 3 to 5 of the second-to-last byte. For example, 0x2F & 0x38 gives 0x28.
     */
    private byte getChannelVal(byte[] data) {
        return (byte) (data[data.length - 2] & 0x38);
    }

    /**
     * Chooses the expected layout from StateMachine.commandRequireType, not from the command id.
     * Types 1 and 6 also change the shared command fields.
     */
    private boolean checkForamt(byte[] data) {
        boolean format = false;
        mReaderHelper.ShowVerboseLogInto("DadaManage>>>>>>>>checkForamt", ":commandRequireType=" + StateMachine.commandRequireType);
        switch (StateMachine.commandRequireType) {
            case 1:
                // Type 1 needs at least two bytes ending in 0x0d. On success it sets commandID to
                // 0 and switches the type to 6, so any further reply fails this check until the
                // type is set again.
                if (data.length >= 2 && data[data.length - 1] == 0x0d) {
                    format = true;
                    StateMachine.commandID = 0;
                    StateMachine.commandRequireType = 6;
                } else format = false;
                break;

            case 2:
                // Type 2 accepts any reply whose first byte is ACK or NAK, whatever its length.
                if (0x06 == data[0] || 0x15 == data[0]) format = true;
                else format = false;
                break;

            case 3:
                // Type 3 accepts a NAK first byte at once. Otherwise it needs 0x06, then 0x02,
                // with 0x03 as the second-to-last byte: for example, 06 02 41 03 XX passes.
                boolean retOK = data.length >= 2 && (0x06 == data[0]) && (0x02 == data[1]) && (0x03 == data[data.length - 2]);
                if (0x15 == data[0]) {
                    format = true;
                } else format = retOK;
                break;

            case 4:
                if (data.length < 2) return false;
                // Bit 0x04 of the header picks the card data layout. The mask can only give 0 or
                // 4, so exactly one of the two checks below runs.
                byte type = (byte) (data[0] & 0x04);
                byte[] cardData = null;
                int len = data.length - 1;
                cardData = new byte[len];
                System.arraycopy(data, 1, cardData, 0, len);
                String bufferString = Common.getHexStringFromBytes(cardData);

                String strHexData = new String(cardData);
                // A power-up string ("TSPPMSR" within the first three characters, or a leading
                // "IDT") shorter than 15 characters is rejected here, so it is not taken as card
                // data.
                int statusCode = strHexData.indexOf("TSPPMSR");
                if ((statusCode >= 0 && statusCode <= 2) || strHexData.startsWith("IDT")) {
                    if (strHexData.length() < 15) {
                        mReaderHelper.ShowVerboseLogInto("**Card Data**", "***Ignore the power up string***");
                        return false;
                    }
                }

                // Type 0 accepts data whose payload hex string ends in "0d". Type 4 needs the
                // payload to start with "02" and end with "03"; failures are logged and fall
                // through to false.
                if (type == 0x00) {
                    if (!bufferString.endsWith("0d")) {
                        String str = Common.getHexStringFromBytes(data);
                        mReaderHelper.WriteLogIntoFile("DadaManage>>checkForamt>> Data Not ends with 0d,"
                                + "<" + str + ">");
                        mReaderHelper.ShowVerboseLogInto("**Card Data**", "***Not end with 0d***");
                    } else {
                        return true;
                    }
                }

                if (type == 0x04) {
                    if (bufferString.startsWith("02") && bufferString.endsWith("03")) {
                        return true;
                    } else {
                        String str = Common.getHexStringFromBytes(data);
                        mReaderHelper.WriteLogIntoFile("DadaManage>>>> Data Not ends with 03,"
                                + "<" + str + ">");
                        mReaderHelper.ShowVerboseLogInto("**Card Data**", "***Not end with 03***");
                    }
                }
                format = false;
                break;

            case 5:
                // Type 5 needs at least two characters containing "100" or "SPP", or starting with
                // "IDT". Here "100" may appear at index 0, unlike the checks in
                // ProcessCommandResult.
                String factoryString = new String(data);
                if (factoryString.length() >= 2 &&
                        (factoryString.contains("100") || factoryString.startsWith("IDT") || factoryString.contains("SPP"))) {
                    format = true;
                } else format = false;
                break;

            case 6:
                // Type 6 rejects every reply and sets commandID to 0, so only the first reply
                // after a type 1 match is accepted.
                format = false;
                StateMachine.commandID = 0;
                break;

            default:
                format = false;
                break;
        }
        return format;
    }

    //----------------------------------------------------------------------------------------------
    // Reset clear buffer count
    //----------------------------------------------------------------------------------------------
    public void resetClrBufferCount()
    {
        // Drops any partial count for commands 22 and 24. The stored first reply is kept but is
        // overwritten when the next count starts from 0.
        commandRetCount = 0;
    }
}
