package com.zallatia.unimag.command;

import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

import java.util.HashMap;

/**
 * This abstract class represents a command that is to be sent to the reader.
 * Commands that are sent to the reader and return some kind of response should
 * extend from this class. This class is to be used in conjunction with other
 * classes in this package.
 */
public abstract class Command {

	protected static final String LOG_TAG = "Command";
	
	public static String GET_CHALLENGE = "02528003";
	public static String GET_SERIAL_NUMBER = "02524E03";
	public static String DEFAULT_ALL_SETTING = "02531803";
	public static String SET_BAUD_RATE = "02534101";
	public static String GET_NEXT_KSN = "02525103";
	public static String GET_SETTINGS = "02521f03";
	public static String GET_VERSION = "02522203";

	/**
	 * The base command to be sent
	 */
	private String baseCommand = "";
	
	/**
	 * The parameter map for holding command parameters
	 */
	private HashMap<String, Object> parameterMap = new HashMap<String, Object>();
	
	/**
	 * The byte array received from the reader
	 */
	protected byte[] responseByteArray;

	// the following might need to be overrided appropriately
	protected boolean useSender = true;
	/**
	 * CommandExecutor reads these flags to choose which threads to start, whether to power the
	 * reader, and at which power-up frequency.
	 */
	protected boolean useReceiver = true;
	protected boolean powerNeeded = false;
	protected boolean send_2_4K = false;

	private int defaultTimeoutInMilliseconds;

	/**
	 * Constructs a new command with the specified base command and the default
	 * timeout.
	 * 
	 * @param baseCommand
	 *            the base command to send to the reader
	 * @param defaultTimeoutInMilliseconds
	 *            the default timeout of the command
	 */
	public Command(String baseCommand, int defaultTimeoutInMilliseconds) {
		this.baseCommand = baseCommand;
		this.defaultTimeoutInMilliseconds = defaultTimeoutInMilliseconds;
	}

	/**
	 * Returns the string containing the command to send to the device. It
	 * packages the command into the standard format.
	 * 
	 * @return the string on the command to send
	 */
	public String createSendCommand() {
		return CommUtil.packageCommand(750 , getBaseCommand(), 750 * 2);
	}

	/**
	 * Adds the parameter specified by the key and value to the parameter map.
	 * 
	 * @param key
	 *            the key of the parameter
	 * @param value
	 *            the associated value of the parameter
	 */
	public void addParameter(String key, Object value) {
		// Null keys are ignored. A repeated key replaces the earlier value.
		if (null != key)
			parameterMap.put(key, value);
	}

	/**
	 * Resets the command so that it can be used multiple times. This <b>will
	 * clear the response and parameter list</b>.
	 */
	public void reset() {
		clearParameters();
		clearResponse();
	}
	 
	/**
	 * Checks if the response received from the reader starts with ACK or NAK and
	 * carries a matching LRC after the last ETX. The returned value from this method
	 * should be checked before calling <em>{@link #getRealData() getRealData}</em>
	 * 
	 * @return <i>(true)</i> If the response is of the standard format. 
	 * <i>(false)</i> otherwise, or if the response has not been received
	 */
	public boolean isResponseFormatValid() {
		if (null != responseByteArray && responseByteArray.length>0) {
			// the first byte must be ACK (6) or NAK (21)
			if(6 != responseByteArray[0] && 21 != responseByteArray[0]){
				return false;
			}
			//check LRC
			
			// position of the last ETX (3)
			int etxPos=-1;
			// The scan runs from the end, so the last ETX wins and ETX bytes inside the payload
			// are skipped.
			for(int i= responseByteArray.length-1; i>=0; i--){
				if(3 == responseByteArray[i]){
					etxPos = i;
					break;
				}
			}
			
			// No ETX (-1) or an ETX at index 0 fails the check.
			if(etxPos>0 && etxPos+1<=responseByteArray.length){
				// The LRC covers bytes 1 through etxPos, from after the ACK/NAK up to and
				// including the ETX. Worked example: [6, 0x02, 0x41, 0x03, L] gives etxPos 3 and
				// lrcData {0x02, 0x41, 0x03}.
				byte[] lrcData = new byte[etxPos];
				System.arraycopy(responseByteArray, 1, lrcData, 0, etxPos);
				byte calculated_LRC = CommUtil.getLRC(lrcData);
				Log.d(LOG_TAG,"calculated LRC is ["+calculated_LRC+"]");
				// When no byte follows the ETX, the calculated LRC is compared against -1.
				byte response_LRC = -1;
				if( etxPos+1 < responseByteArray.length){
					response_LRC = responseByteArray[etxPos+1];
					Log.d(LOG_TAG,"response LRC is ["+response_LRC+"]");
				} else {
					Log.d(LOG_TAG,"No response LRC");
				}
				return (calculated_LRC == response_LRC);
			}
		}
		return false;
	}

	/**
	 * Clears the parameter map. This should be used if the same command is to
	 * be used BUT with different parameters.
	 */
	public void clearParameters() {
		parameterMap.clear();
	}

	/**
	 * Returns the base command used by this command
	 * 
	 * @return the base command used by this command
	 */
	public String getBaseCommand() {
		return baseCommand;
	}

	/**
	 * Returns the default timeout for this command.
	 * 
	 * @return the default timeout for this command
	 */
	public int getDefaultTimeoutInMilliseconds() {
		return defaultTimeoutInMilliseconds;
	}

	/**
	 * Returns the real data from the response of this command. By default this
	 * is the raw response.
	 * @return the data the reader returned
	 */
	public byte[] getRealData() {
		return getResponse();
	}
	
	/**
	 * Returns the raw data received from the reader.
	 * @return the data the reader returned
	 */
	public byte[] getResponse() {
		return responseByteArray;
	}

	public String getResponseString() {
		// Throws NullPointerException when no response is set. The platform default charset is
		// used.
		return new String(responseByteArray);
	}
	
	/**
	 * Sets the data returned from the reader for this command. The result of
	 * the {@link #isResponseFormatValid()} method should be <i>(true)</i> before
	 * attempting to call <em>{@link #getRealData()}</em>
	 * 
	 * @param byteArray the byte array returned from the reader
	 */
	void setResponse(byte[] byteArray) {
		// Package-private, so only classes in this package store responses.
		this.responseByteArray = byteArray;
	}

	/**
	 * Clears the response for this command
	 */
	void clearResponse() {
		responseByteArray = null;
	}

	public boolean toUseReceiver(){
		return useReceiver;
	}
	
	public boolean toUseSender(){
		return useSender;
	}
	
	/**
	 * These getters are synchronized; subclasses set the flags they return.
	 */
	synchronized public boolean isPowerNeeded(){
		return powerNeeded;
	}

	synchronized public boolean toSend_2_4K(){
		return send_2_4K;
	}
}
