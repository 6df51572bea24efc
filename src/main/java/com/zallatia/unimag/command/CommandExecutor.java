package com.zallatia.unimag.command;

import IDTech.MSR.XMLManager.StructConfigParameters;

import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.parser.CommandWaveformParser;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is used to execute the desired command using the specified configuration.
 */
public class CommandExecutor{
    public static final String LOG_TAG = "Command";
    /**
     * The lock is static, so only one command runs at a time across all executors.
     */
    private static Lock executeLock = new ReentrantLock();
    CommandWaveformParser parser = null;
    PowerSupplier powerSupplier = null;
    
    private boolean saveWaveformData = false;
    private StructConfigParameters _myConfigParams = null;    
    private ConfigParameter configParameter;

    /**
     * The Constructor.
     * @param configParameter The {@link ConfigParameter} object that specifies the parameters for execution.
     */
    public CommandExecutor(ConfigParameter configParameter) {
	this.configParameter = configParameter;
    }

    /**
     * Set the current parameters for this class to use.
     * @param paras
     */
    public void setStructConfigParameters(StructConfigParameters paras) {
    	_myConfigParams = paras;
    }
    
    /**
     * Sets whether the captured data should be saved to a text file on the SD card. 
     * @param attemptSave <i>(true)</i> to save the captured data to a file <i>(false)</i> otherwise.
     */
    public void setEnableSaveLog(boolean attemptSave){
	this.saveWaveformData = attemptSave;
    }
    
    /**
     * Executes the command, parsing the response with the SDK parser.
     * @param command the target command to execute
     * @throws Exception if an error occurred
     */
    public void executeSDK(Command command) throws Exception{
	execute(command, true);
    }

    /**
     * Executes the command, parsing the response with the default parser.
     * @param command the target command to execute
     * @throws Exception if an error occurred
     */
    public void execute(Command command) throws Exception {
	execute(command, false);
    }
    
    /**
     * Executes the command using the specified parser.
     * @param command the target command to execute
     * @throws Exception if an error occurred
     */
    public void execute(Command command, boolean sdk) throws Exception {
	if (null == command)
	    return;

	//stop the current instance of the worker threads if they are running
	stop();

	//clear the response from the previous command
	command.clearResponse();

	//only allow one command to execute at a time
	executeLock.lock();
	ResponseReceiver receiver = null;
	CommandSender sender = null;
	try {
	
	int powerFrequency = CommUtil.PowerUpFrequency.PowerupWith2K;
	
	// The 2.4K power-up is used only when the command asks for it; otherwise 2K.
	if( command.toSend_2_4K() ) powerFrequency = CommUtil.PowerUpFrequency.PowerupWith2_4K;  
	
	powerSupplier = PowerSupplier.getInstanace(configParameter.getOutputFrequency(), powerFrequency);
	// Power is started only for commands that need it; otherwise any running supplier is stopped.
	if( command.isPowerNeeded() ) {
		powerSupplier.start();
	} else
		powerSupplier.stop();
		
	//create and start the parser and return the result
	Log.i(LOG_TAG, "==> Executing command [" + command.getClass().getName() + "]");

	parser = new CommandWaveformParser(configParameter);	
	parser.setEnableSaveLog(saveWaveformData);
	parser.setStructConfigParameters(_myConfigParams); 
	byte[] responseByteArray = null;
	
	Thread receiverThread = null;
	if( command.toUseReceiver() ){
		// set up the parser and the receiver
		receiver = new ResponseReceiver(configParameter, parser);
		receiver.initialize();
		receiverThread = new Thread(receiver);	
		receiverThread.setName("CommandExecutor.Receiver");
	}
	
	Thread senderThread = null;
	if( command.toUseSender() ){
		// set up the sender
		sender = new CommandSender(command, configParameter.getOutputFrequency(),configParameter.getOutputWaveDirection());
		sender.initialze();
		senderThread = new Thread(sender);
		senderThread.setName("CommandExecutor.Sender");
	}
	
	// START
	AudioControl.setStillPlayingAudio(true);
	// The receiver starts before the sender, so capture is running when the command plays.
	if( receiverThread != null )receiverThread.start();	
	if( senderThread != null ) senderThread.start();
	
	//wait for the response
	//the response may be null if an exception occurred
	if( sdk ){
		// The parse call blocks until it yields a result. The workers are stopped only after it
		// returns.
		responseByteArray = parser.parseDataSDK();

	} else {
		responseByteArray = parser.parseData();
	}
	
	if( receiver != null ) receiver.stopReceiver();
	if( sender != null ) sender.stopSender();
	
	//set the response in the command
	command.setResponse(responseByteArray);

	// Validity is only logged; callers must check isResponseFormatValid before getRealData.
	Log.d(LOG_TAG, "Command Format Valid? [" + command.isResponseFormatValid() + "]");
		
	} catch (Exception e) {
		if( receiver != null ) receiver.stopReceiver();
		if( sender != null ) sender.stopSender();
		throw e;
	} finally {
	if( powerSupplier != null ) powerSupplier.stop();
	//release the lock
	executeLock.unlock();
	}
    }

    /**
     * Stops the current instance of the worker threads and the parser.
     */
    public void stop(){
		// Stop sending audio
    	AudioControl.setStillPlayingAudio(false);
		
		// Stop the parser
		if( parser != null ) parser.stop();		
		
		if( powerSupplier != null ) powerSupplier.stop();
		
    	// tryLock succeeds only when the lock is free or held by this thread, and the unlock
    	// undoes just that acquisition. A lock held by another thread is never released here.
    	if( executeLock != null && executeLock.tryLock() ) executeLock.unlock();
		
		//allow some time for everything to stop (in case this method is called before executing a command)
		try {
		    // The 200 ms pause runs on every call, including the one at the start of execute.
		    Thread.sleep(200);
		} catch (InterruptedException e) {
		    Thread.currentThread().interrupt();
		}
    }
    
}
