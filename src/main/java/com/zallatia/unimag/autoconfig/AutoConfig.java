/*
 * Runs on its own thread to search for audio settings under which a card reader on the headset
 * jack answers, then saves the chosen ConfigParameter and reports it to the AutoConfigClient. run
 * raises the volume and dispatches to configUniMag, which accepts the first profile that works, or
 * to configUniMagSelectBestOne, which scores working profiles by waveform analysis and picks among
 * them. Both first walk the profiles of an XML file, if one was given, through command calls on
 * the reader helper. They then sweep baud rates and output and input frequencies from the
 * ConfigHelper using record and play threads. Command replies arrive on another thread through the
 * autoConfigMsg callbacks, which store the reply and wake the worker waiting on the matching
 * monitor, while safeStop sets a flag that the loops poll and wakes every wait.
 */
package com.zallatia.unimag.autoconfig;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.Common;
import IDTech.MSR.uniMag.WaveformAnalyze;
import IDTech.MSR.uniMag.WaveformAnalyze.WaveformAnalyzeResult;
import IDTech.MSR.uniMag.autoConfigMsg;
import IDTech.MSR.uniMag.uniMagReaderHelper;

import android.content.Context;
import android.os.Build;

import com.zallatia.unimag.command.Command;
import com.zallatia.unimag.command.CommandExecutor;
import com.zallatia.unimag.command.StringCommandSender;
import com.zallatia.unimag.command.impl.GetSettingCommand;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.AudioHelper;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.ConfigFileUtil;
import com.zallatia.unimag.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends Thread, so one instance runs a single search: startAutoConfig with isStart true calls
 * start, and a Thread can be started only once.
 */
public class AutoConfig extends Thread implements autoConfigMsg
{
	public static final String LOG_TAG = "AutoConfig";
	public static final String VERSION_NUMBER = "0.9";
	
    /**
     * Handshake with RecordThread: the worker waits on it while the recorder starts and again
     * while audio is captured, waking when it is notified; safeStop notifies it so these waits end
     * on a stop.
     */
    private Object recordMutex = new Object();
    /**
     * Passed to RecordThread and PowerUpThread; safeStop notifies it so any thread waiting on it
     * is woken.
     */
    private Object playMutex = new Object();

    /**
     * Set only by safeStop, under stopConfigMutex, and cleared by startAutoConfig before the
     * thread starts; the worker reads it through askedToBeStopped().
     */
    private boolean askedToBeStopped = false;

    /**
     * Read when each run sets up its logging: CommUtil gets it once at the start of either search,
     * and WaveformParser and CommandExecutor get it each time one is created.
     */
    private boolean bSaveLog = false;
    /**
     * When false, only 9600-baud profiles and baud rates are tried, no set-baud-rate or
     * get-setting commands are sent, and acceptance rests on the power-up reply or the waveform
     * parse instead of a get-setting reply.
     */
    private boolean isSupportCommands = false;

	/**
	 * Chooses the search in run: 0 for configUniMag, 1 for configUniMagSelectBestOne; any other
	 * value makes run only set and restore the volume. Only the three-argument startAutoConfig
	 * assigns it.
	 */
	private int method = 0;
	
	//set reader helper as global parameter to send commands
	private uniMagReaderHelper myUniMagReaderHelper = null;
	//config file for set the profile.
	String strXMLfilename = null;
	// default wait timeout for a command response, in ms
	private static final int MutexTimeoutDefault = 8000;

	/**
	 * Set true by onReceiveMsgCommandResult and false by onReceiveMsgTimeout, both on the callback
	 * thread; the worker clears it before each command and reads it after its wait ends.
	 */
	private boolean bReturnedCommand = false;
	/**
	 * Copy of the last reply's bytes; the worker reads it only when bReturnedCommand is true, for
	 * logging and for the power-up IDT prefix check.
	 */
	private byte[] commandResult = null;
	
	private Context context;
	/**
	 * Caller-supplied monitor notified at the end of run whether the search succeeded, failed or
	 * threw, so a caller waiting on it learns the thread is done.
	 */
	private Object mutex;
	/**
	 * Receives progress percentages and the final result; reportConfig with a null config tells it
	 * the search failed.
	 */
	private AutoConfigClient client;
	/**
	 * Filled from Build by the static initializer; it chooses the ConfigHelper subclass in the
	 * constructor and is passed into every ConfigParameter built from a profile.
	 */
	public static String manufacturer = "Unknown Manufacturer";
	private static String model = "Unknown Model";
	
	/**
	 * Kept as a field so safeStop can stop the executor used by the current get-setting attempt.
	 */
	private CommandExecutor commandExecutor;
	/**
	 * Recreated for each output frequency in the sweep and handed to each RecordThread before
	 * parseData is called on it.
	 */
	private WaveformParser waveformParser;
	/**
	 * Drives the sweep: queues of baud rates, output and input frequencies, the current
	 * ConfigParameter and the progress percent.
	 */
	private ConfigHelper configHelper;
	
	/**
	 * Reads Build.MANUFACTURER and Build.MODEL by reflection; the fields are static, so the Build
	 * instance passed to Field.get is ignored. If a lookup fails the stack trace is printed and
	 * the default string stays, and a failure on MODEL still keeps the manufacturer already read.
	 */
	static
	{
		try
		{
			Field f = Build.class.getField("MANUFACTURER");
			Build b = new Build();
			manufacturer = (String) f.get(b);
			f = Build.class.getField("MODEL");
			model = (String) f.get(b);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
	}
	
	

    /**
     * Picks a device-specific ConfigHelper by manufacturer, ignoring case: for example "samsung"
     * gives SamsungConfigHelper, while an unlisted or null manufacturer gives the base
     * ConfigHelper.
     */
    public AutoConfig(AutoConfigClient client, Context context, Object mutex)
    {    	
    	this.context = context;
    	this.mutex = mutex;
    	this.client = client;
    	
    	if ((manufacturer != null))
    	{
    		if (manufacturer.equalsIgnoreCase("Samsung"))
        	{
        		this.configHelper = new SamsungConfigHelper(manufacturer, model);
        	}
        	else if (manufacturer.equalsIgnoreCase("LGE"))
        	{
        		this.configHelper = new LGEConfigHelper(manufacturer, model);
        	}
        	else if (manufacturer.equalsIgnoreCase("Motorola"))
        	{
        		this.configHelper = new MotorolaConfigHelper(manufacturer, model);
        	}
        	else if (manufacturer.equalsIgnoreCase("Toshiba"))
        	{
        		this.configHelper = new ToshibaConfigHelper(manufacturer, model);
        	}
        	else
        	{
        		this.configHelper = new ConfigHelper(manufacturer, model);
        	}
    	}
    	else
    	{
    		this.configHelper = new ConfigHelper(manufacturer, model);
    	}
    	
    	// The thread takes the LOG_TAG name, so it shows as AutoConfig in thread listings.
    	setName(LOG_TAG);
    }
    
    // set the UniMagReaderHelper
    public void setUniMagReaderHelper(uniMagReaderHelper _helper)
    {
    	// The helper is also where this object registers itself as the autoConfigMsg receiver
    	// before each command it sends.
    	this.myUniMagReaderHelper = _helper;
    }
    
	public void setEnableSaveLog(boolean bSaveLog) 
	{
		this.bSaveLog = bSaveLog;
	}
	
    public void setSupportCommands(boolean isSupport)
    {
    	this.isSupportCommands = isSupport;
    }

    public ConfigParameter getSavedConfig()
	{
    	// Reads the last saved configuration through ConfigFileUtil without running a search.
    	return ConfigFileUtil.getConfigFromSavedFile(this.context);
	}

	/**
	 * With isStart false no search runs and the saved config is reported at once, with true as the
	 * second argument; with isStart true the thread starts. The method argument is not stored
	 * here, so the field keeps its earlier value, 0 unless the three-argument overload set it.
	 */
	public void startAutoConfig(boolean isStart, int method)
    {
        if(isStart == false)
        {
            this.client.reportConfig(ConfigFileUtil.getConfigFromSavedFile(this.context), true);
        }
        else
        {			
        	// The stop flag is cleared before the thread starts, so a safeStop made after this
        	// point is kept.
        	askedToBeStopped = false;
        	this.start();
        }
	}

	// start auto config by file

	public void startAutoConfig(String fileName, boolean isStart, int method)
	{
		// Both fields are written before delegating, so run sees them once the thread starts; a
		// null fileName makes both searches skip the XML stage.
		this.method = method;
		strXMLfilename = fileName;
		startAutoConfig(isStart, method);
	}
	
	
    /**
     * Dumps the analysis queue as a table to logcat and the clean log file, one row per entry with
     * score, input frequency, baud rate, buffer size and profile name. An empty list writes
     * nothing, not even the header. In the file the score carries a (VG) suffix when the profile
     * uses voice recognition; the logcat row never does.
     */
    private void WriteWaveformAnalyzeResultsInfo(List<WaveformAnalyzeResult> list) 
    {    	 
    	int nSize = list.size();
    	if (0 >= nSize)
    	{
    		return;
    	}
    	
    	WaveformAnalyzeResult item = list.get(0);    	
		
		Log.d("***~~~***", ">>>>>>>>****Waveform Analyze Results Info(" + list.size() + ")****>>>>>>>>");
		Log.d("***~~~***", "Index:   Result:    InputFreq:   Baud Rate:  Buffersize:   Profile:");	

		CommUtil.WriteCleanLogIntoFile(">>>>>>>>****Waveform Analyze Results Info(" +	nSize + ")****>>>>>>>>");
		CommUtil.WriteCleanLogIntoFile("Index:   Result:   InputFreq:    Baud Rate:  Buffersize: Profile:");	

        WaveformAnalyzeResult analyzeResult;
        for (int i = 0; i < nSize; i++)
        {
        	analyzeResult = list.get(i);
        	String strProfileName = analyzeResult.strProfileName;
        	// Common.getDoubleValue turns the analysis score into the text shown in the row.
        	String strResult = Common.getDoubleValue(analyzeResult.resultOfAnalyze);
        	
        	
        	int nBaudRate = analyzeResult.structConfigParameters.getBaudRate();
        	int nInputFreq = analyzeResult.structConfigParameters.getFrequenceInput();
        	int nBufferSize = analyzeResult.structConfigParameters.getRecordBufferSize();
        	
        	if (0 == analyzeResult.structConfigParameters.getUseVoiceRecognition())
        	{
        		CommUtil.WriteCleanLogIntoFile("No.(" + i + ") , " + strResult + " , " + nInputFreq + " , " + nBaudRate + " , " +  nBufferSize + " , " + strProfileName); 
        	}
        	else
        	{
        		CommUtil.WriteCleanLogIntoFile("No.(" + i + ") , " + strResult + "(VG) , " + nInputFreq + " , " + nBaudRate + " , " +  nBufferSize + " , " + strProfileName); 
        	}
        	
        	Log.d("***~~~***", "No.(" + i + ") , " + strResult + " , " + nInputFreq + " , " + nBaudRate + " , " +  nBufferSize + " , " + strProfileName);
		}
    }
	
    /**
     * Writes a single row in the same format as WriteWaveformAnalyzeResultsInfo, numbered with the
     * caller's index instead of a list position.
     */
    private void WriteWaveformAnalyzeProfileInfo(int index, WaveformAnalyzeResult result) 
    { 
    	String strProfileName = result.strProfileName;    	
    	String strResult = Common.getDoubleValue(result.resultOfAnalyze);

    	int nBaudRate = result.structConfigParameters.getBaudRate();
    	int nInputFreq = result.structConfigParameters.getFrequenceInput();
    	int nBufferSize = result.structConfigParameters.getRecordBufferSize();
    	
    	if (0 == result.structConfigParameters.getUseVoiceRecognition())
    	{
    		CommUtil.WriteCleanLogIntoFile("No.(" + index + ") , " + strResult + " , " + nInputFreq + " , " + nBaudRate + " , " +  nBufferSize + " , " + strProfileName); 
    	}
    	else
    	{
    		CommUtil.WriteCleanLogIntoFile("No.(" + index + ") , " + strResult + "(VG) , " + nInputFreq + " , " + nBaudRate + " , " +  nBufferSize + " , " + strProfileName); 
    	}
    	
    	Log.d("***~~~***", "No.(" + index + ") , " + strResult + " , " + nInputFreq + " , " + nBaudRate + " , " +  nBufferSize + " , " + strProfileName);
    	
	}
	
	
    /**
     * Any exception from either search ends it and reports a null config, unless a stop was
     * requested, in which case the client is not told of a failure. The finally block restores the
     * volume and wakes threads waiting on the caller's mutex on every exit path.
     */
    @Override
    public void run()
    {
        AudioHelper helper = null;
        try
        {        	
            helper = new AudioHelper(this.context);
            // setVolume is paired with resetVolume in finally; if the AudioHelper constructor
            // throws, helper stays null and resetVolume is skipped.
            helper.setVolume();
            
            if(method == 0)
            {
            	configUniMag();
            }
            else if(1 == method)
            {
            	configUniMagSelectBestOne();
            }
            
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "Autoconfig aborted due to Throwable: ");
			e.printStackTrace();
			
			if (!askedToBeStopped())
			{
				this.client.reportConfig(null, false);	
			}			
		}
		finally
		{
			if (helper != null)
			{
				helper.resetVolume();
			}
			Log.d(LOG_TAG, "MainThread is done. Notify the calling thread.");
            if (this.mutex != null)
            {
            	try
            	{
            		// notifyAll requires holding the monitor, which this block takes.
            		synchronized (this.mutex)
            		{
            			this.mutex.notifyAll();
            		}
            	}
            	catch (IllegalMonitorStateException ex)
            	{
            		
            	}
            }
		}
    }

    /**
     * Cancels a pending set-baud-rate command in the reader helper; called after each command wait
     * ends and from safeStop.
     */
    private void stopEveryThing()
    {
		myUniMagReaderHelper.cancelCommandSetBaudRate();
    }
    
    // tries to set the baud rate with output wave direction 0, then with 1;
    // returns 0 when stopped, 2 when the reader answered, 1 otherwise
    private int trySetBaudrate(ConfigParameter currentConfig)
    {
    	// For example, no reply to direction 0 but a reply to direction 1 writes direction 1 into
    	// the caller's ConfigParameter and returns 2; no reply to either and no stop returns 1.
    	Log.i(LOG_TAG,"AutoConfig: Trying baud rate ["+ currentConfig.getBaudRate() + "]");
    	Log.i(LOG_TAG,"Trying with Output Frequency = ["+ currentConfig.getOutputFrequency() + "]");
    	if (askedToBeStopped())
		{
			return 0;
		}
		// Parameters are pushed and this object registered as receiver before each send, so the
		// reply callback reaches this instance for the current profile.
		myUniMagReaderHelper.AutoConfigSetParameters(currentConfig);
		// Cleared before sending; a reply with action code 5 sets it true and notifies
		// sendCmdSetBaudrateMutex.
		bReturnedCommand = false;
		myUniMagReaderHelper.setAutoConfigMsgReceiver(this);
        myUniMagReaderHelper.sendCommandSetBaudrateForAutoCfg(0);
        Log.d("***~~~***", "***=== sending the set baud rate command (0)"); 
        
    	// The first try waits through mutexWaitProcess, which returns false on a stop, making the
    	// method return 0; otherwise the pending command is cancelled and the flag is read. The
    	// wait releases the monitor, which lets the callback thread enter it to notify.
    	synchronized (sendCmdSetBaudrateMutex) 
        { 
			if(!mutexWaitProcess(sendCmdSetBaudrateMutex)) //8s later	
			{
				return 0;
			}
			else
			{
				stopEveryThing();
			}
        }
        Log.d("***~~~***", "***===  command end"); 
        if(bReturnedCommand)
        {
        	Log.d("***~~~***", "***=== set baud rate okay...");				        	
    		String strResult = new String(Common.getHexStringFromBytes(commandResult));
			Log.w(LOG_TAG, "Found result - [" + strResult + "]");
			CommUtil.WriteLogIntoFile("set baud rate okay - [" + new String(commandResult) + "]");	 
			
			// The direction that answered is written into the caller's object, which is modified
			// in place, so the caller's later commands use it.
			currentConfig.setOutputWaveDirection((short)0);
			
			if (askedToBeStopped())
			{
				return 0;
			}
			
			return 2;			
        }
        else
        {
			if (askedToBeStopped())
			{
				return 0;
			}
    		myUniMagReaderHelper.AutoConfigSetParameters(currentConfig);
    		bReturnedCommand = false;
    		myUniMagReaderHelper.setAutoConfigMsgReceiver(this);
            myUniMagReaderHelper.sendCommandSetBaudrateForAutoCfg(1);
            Log.d("***~~~***", "***=== sending the set baud rate command (1)"); 
            
            // The second try uses a plain wait of up to 8000 ms, cut short by the reply or timeout
            // callback; an interrupt is ignored and the flag is read either way.
            synchronized (sendCmdSetBaudrateMutex) 
            {
            	try 
            	{
    				sendCmdSetBaudrateMutex.wait(MutexTimeoutDefault);
    				stopEveryThing();
    			} 
            	catch (InterruptedException e) 
            	{
    			}
			}
            
        }
        Log.d("***~~~***", "***===  send baud rate command end"); 
        // When the first try answered the method has already returned, so this reads only the
        // direction-1 result.
        if(bReturnedCommand)
        {
        	Log.d("***~~~***", "***=== set baud rate okay...");	
        	String strResult = new String(Common.getHexStringFromBytes(commandResult));
			Log.w(LOG_TAG, "Found result - [" + strResult + "]");
			CommUtil.WriteLogIntoFile("set baud rate okay - [" + new String(commandResult) + "]");
			
			currentConfig.setOutputWaveDirection((short)1);
			
			if (askedToBeStopped())
			{
				return 0;
			}
			
			return 2;		
			
        }
        else
        {
			if (askedToBeStopped())
			{
				return 0;
			}
			
			return 1;		
        }       
    }
    
    // the caller must hold the monitor of mutex
    private boolean mutexWaitProcessDefault(Object mutex)
    {
    	// Returns false only when a stop was requested before waiting; otherwise it waits one
    	// period of up to 8000 ms, ends early on a notify, swallows an interrupt and returns true.
    	if (askedToBeStopped())
		{
			return false;
		}
			
		try 
		{
			mutex.wait(MutexTimeoutDefault);
		} 
		catch (InterruptedException e) 
		{
		}
		
		return true;
    }
    
    // waits one second at a time so a stop request is noticed; the caller must hold the monitor of mutex
    private boolean mutexWaitProcess(Object mutex)
    {
    	// Splits the 8000 ms timeout into 8000/1000 = 8 one-second waits and checks for a stop
    	// before each. A notify only ends the current second; the loop still runs all eight
    	// rounds, so without a stop the call returns true after about eight seconds even if the
    	// reply came early. An interrupt returns false, which callers treat like a stop.
    	if (askedToBeStopped())
		{
			return false;
		}
    	
    	int m = 0;
    	while (m<MutexTimeoutDefault/1000)
    	{
			try 
			{
				if (askedToBeStopped())
				{
					return false;
				}
				mutex.wait(1000);
			} 
			catch (InterruptedException e) 
			{
				Log.d("##### Notified #####", "##### Notified #####");
				return false;
			}
			
			m++;
    	}
		
		return true;
    }
    

    private void configUniMagSelectBestOne() throws Exception
    {
    	// Scores candidates instead of taking the first: XML profiles that pass the power-up
    	// check, and with commands a get-setting check, go to WaveformAnalyze, where
    	// chooseOneBestRapidly may end the search early and chooseOneBest picks after the last
    	// profile. Only when that yields nothing does the ConfigHelper sweep run, and there the
    	// first parse or get-setting success wins. Each success saves the config, reports it and
    	// closes the log before returning.
    	Log.i(LOG_TAG, "Start to configure " + model + " by " + manufacturer );
    	CommUtil.WriteLogIntoFile("****** ===== Start to auto configure " + model + " ===== ********");
    	
    	if (askedToBeStopped())
		{
			return;
		}

    	client.reportProgress(0);

        // The log file is opened here, and each later return in this method calls closeLogFile.
        CommUtil.createLogFile(this.context);
        CommUtil.setEnableSaveLog(bSaveLog);
        
        
        // LOG for choose best one
        CommUtil.WriteLogIntoFile("****** ===== AUTO CONFIG LOG CHOOSE BEST ONE [1]===== ********");
        
    	// Results from earlier runs are cleared first, because analyzeWaveform adds to the results
    	// that both choose calls read.
    	WaveformAnalyze.clearResults();
    	// Each entry holds one elapsed time in ms from Common.getTimeLastMs; getAverageInfo
    	// averages the first element of each.
    	List<long[]> failedTime = new ArrayList<long[]>();
    	List<long[]> succeededTime = new ArrayList<long[]>();
    	
    	// for statistics the success test items
    	int countSuccess = 0;
        // Incremented for every profile fetched from the XML, skipped ones included, and for every
        // recording in the sweep; the summaries subtract countSuccess from it to get failures.
        int countFailedProfiles = 0; 
        

        Common.getCurrentTime();
		// have config .xml file
		if( null != strXMLfilename)
        {    
        	ConfigFromXMLFile fXMLCFG = new ConfigFromXMLFile();
        	
        	fXMLCFG.setModelNumber(model);
        	
			if (fXMLCFG.Initial(strXMLfilename, manufacturer))
			{	        		
				int testCount = 0;
				StructConfigParameters paraCfg;	

				// settings found so far with the get setting command
				int numSettings = 0;
				int profileCount = fXMLCFG.getProfileCount();
				
				for(;;)
				{
					// getNextConfig returns null when the profiles run out, which ends the XML
					// stage.
					paraCfg = fXMLCFG.getNextConfig();
		    		if (null == paraCfg)
		    			break;
		    		
		    		if (askedToBeStopped())
					{
						break;
					}
		    		
		    		// For model sch-i400, compared ignoring case, voice recognition is switched
		    		// off in every profile before it is tried.
		    		if( 0 == model.compareToIgnoreCase("sch-i400") )
		    		{
		    			paraCfg.setUseVoiceRecognition((short) 0);	    			
		    		}
					
					countFailedProfiles++;
					
					Log.d("***~~~***", "** countFailedProfiles "+countFailedProfiles);
					
					// Resume rule with the static indexOfProfileTried: profiles up to the count
					// tried by an earlier run are skipped, and each new one raises the index. For
					// example, if a run returned after profile 3, the next run skips testCount 1
					// to 3 and starts at 4; resetProfileTriedIndex before the sweep sets it back
					// to 0.
					testCount++;
					if( testCount <= indexOfProfileTried)
					{
						continue;
					}
					else
					{
						indexOfProfileTried++;
					}

		    		
		    		// Every profile tried in this stage gets a preamble factor of 2.
		    		int preambleFactor = 2;
		    		
					
		    		ConfigParameter cfg = null;
		    		long P_time = 0;
					
		    		int nBaudRate = paraCfg.getBaudRate();
		    		// Without command support only 9600-baud profiles are tried; others continue
		    		// at once, counted in countFailedProfiles but not in failedTime.
		    		if( isSupportCommands || (9600==nBaudRate) )
		    		{		    		
		    			int nFreqIn = paraCfg.getFrequenceInput();
		    			int nFreqOut = paraCfg.getFrequenceOutput();
		    		
		    			// Frequency pairs that Common rejects for this device are skipped with a
		    			// log line.
		    			if(!Common.checkFrequencySupported(nFreqIn, nFreqOut))
		    			{
		    				CommUtil.WriteLogIntoFile("** checkFrequencySupported , continue, skipped freq " + nFreqIn + ".");
		    				continue;
		    			}
	    			
						if (askedToBeStopped())
						{
							break;
						}
	    			
						client.reportProgress(fXMLCFG.getCurrentExecutionPercent());
		    		
						// add log
						CommUtil.WriteLogIntoFile("****** TRY " + paraCfg.getModelNumber() + " PROFILE********");
						CommUtil.WriteLogIntoFile("****** PROFILE Index: " + indexOfProfileTried + "/" + profileCount + "********");
						
						Log.d("***~~~***", "****** TRY " + paraCfg.getModelNumber() + " PROFILE********");
						Log.d("***~~~***", "****** PROFILE Index: " + indexOfProfileTried + "/" + profileCount + "********");
						
						// create the cfg file
	    				cfg = CommUtil.getConfigParameterFromStruct(manufacturer, paraCfg.getModelNumber(), paraCfg);
						
						// once a setting was found by command, only profiles on shuttle channel 48 are still tried
						if( (cfg.getShuttleChannel() != 48) && (numSettings>0) && isSupportCommands)
						{
							continue;
						}
		               
						// Start time for this profile, used by its failedTime or succeededTime
						// entry.
						P_time = Common.getCurrentTime();
		               
			    		if(cfg != null)
			    		{
			    			cfg.setPreambleFactor((short) preambleFactor);
			    		}
			    		
			    		// for set baudrate
			    		if ( isSupportCommands )
		    			{
			    			// Sets the reader's baud rate for this profile and, on a reply, writes
			    			// the answering direction into cfg; the profile is tried whether or
			    			// not it answered.
			    			trySetBaudrate(cfg);
		    			}
	
		    		}		    		
		    		else
		    		{
		    			continue;
		    		}

		        	try 
		        	{
		                sleep(500);
		                
		                // Without commands the score is tied to testCount here; with commands the
		                // index is set before each get-setting try below.
		                if (!this.isSupportCommands)
		                {
		                	WaveformAnalyze.setProfileIndex(testCount);
		                }
		                
		        		myUniMagReaderHelper.AutoConfigSetParameters(cfg);
		        		bReturnedCommand = false;
		        		myUniMagReaderHelper.setAutoConfigMsgReceiver(this);
		
		        		//send the get powerup string command to check the reader
		        		if (askedToBeStopped())
		        		{
		        			break;
		        		}
		        		// The power-up reply returns with action code 3 and wakes
		        		// sendCmdGetPowerStringMutex.
		        		myUniMagReaderHelper.sendCommandGetPowerupString4AutoCondig();  						
		        		Log.d("***~~~***", "***=== Geting power up string command"); 
		        		
		        		synchronized (sendCmdGetPowerStringMutex)
		        		{
		        			// A stop or interrupt during the wait breaks out of the profile loop;
		        			// otherwise the pending baud-rate command is cancelled.
		        			if(!mutexWaitProcess(sendCmdGetPowerStringMutex)) //8s later
		        				break;
		        			else
		        				stopEveryThing();
		        		}
		        		
		        		Log.d("***~~~***", "***===  command end"); 
		    			if(bReturnedCommand == false)
		    			{
		    				Log.d("***~~~***", "***=== failed to get powerup string, continue"); 
		    				CommUtil.WriteLogIntoFile("failed to get powerup string, continue - ");
		    				// A profile with no power-up reply counts as a failure with its
		    				// elapsed time.
		    				failedTime.add(new long[] { Common.getTimeLastMs(P_time) });
		    				
		    				continue;
		    			}
		    			else
		    			{
		    				Log.d("***~~~***", "***=== Get the powerup string, now checking the format..."); 
		    				String strResult = new String(Common.getHexStringFromBytes(commandResult));
		            		Log.w(LOG_TAG, "Get Power up string result : [" + strResult + "]");	
		            		CommUtil.WriteLogIntoFile("Get Powerup String: [" + new String(commandResult) + "]");
		                	
		    			}
		        		if (askedToBeStopped())
						{
							break;
						}	
				    	
						// A reply that does not start with IDT moves on to the next profile
						// without a failedTime entry.
						if (new String(commandResult).startsWith("IDT") == false)
						{
							continue;				    
						} 
						
						// Power up String is Okay, now get the settings, 
						CommUtil.WriteLogIntoFile("Get Power up string okay. Begin to get settings.");

						if( !this.isSupportCommands)
						{
							Log.d("***~~~***", "***=== Search the profile okay without support commands."); 
							CommUtil.WriteLogIntoFile("search the profile okay without support commands.");
				        	Log.d("***~~~***", "***=== WriteLogIntoFile"); 

			            	// choose one best by the result of rapidly
			            	WaveformAnalyze.setProfileName(paraCfg.getModelNumber());
			            	WaveformAnalyze.setStructConfigParameters(paraCfg);
			            	// analyzeWaveform scores the waveform captured for this profile and
			            	// stores it with the name and parameters set just before; d itself is
			            	// only logged and sent as progress.
			            	double d = WaveformAnalyze.analyzeWaveform();
			            	
			            	Log.d("***~~~***", "****** Okay for " + paraCfg.getModelNumber() + " PROFILE, (" + indexOfProfileTried + "/" + profileCount + ")********");
			            	Log.d("***~~~***", "****** Analyze result = " + Common.getDoubleValue(d) + "********");
							CommUtil.WriteLogIntoFile("****** Okay for " + paraCfg.getModelNumber() + " PROFILE, (" + indexOfProfileTried + "/" + profileCount + ")********");
							CommUtil.WriteLogIntoFile("****** Analyze result = " + Common.getDoubleValue(d) + "********");
							if( paraCfg.getUseVoiceRecognition() == 1)
							{
								CommUtil.WriteLogIntoFile("****** PROFILE With Voice Recognition******");
							}
							client.reportProgress(fXMLCFG.getCurrentExecutionPercent(), d, paraCfg.getModelNumber());
							countSuccess++;
	    		        	succeededTime.add(new long[] { Common.getTimeLastMs(P_time) });		    		        
			        		
			            	// When chooseOneBestRapidly returns a result, the saved and reported
			            	// config is built from that result, not from the current profile, and
			            	// the search ends; null moves on to the next profile with the score
			            	// kept for chooseOneBest.
			            	WaveformAnalyzeResult result = WaveformAnalyze.chooseOneBestRapidly();
			            	if(result != null)
			            	{
			            		Log.d("***~~~***", "********** CHOOSED ONE BEST RAPIDLY**********");
			            		Log.d("***~~~***", "**** Index of Profile = " + result.indexOfProfile + " ***");
			            		Log.d("***~~~***", "**** Analyze result = " + Common.getDoubleValue(result.resultOfAnalyze) + " ***");
			            		Log.d("***~~~***", "**** Profile Name = " + result.strProfileName + " ***");			            		
			            		
			            		CommUtil.WriteLogIntoFile("********** CHOOSED ONE BEST RAPIDLY**********");
			            		// for display the result
			            		this.WriteWaveformAnalyzeResultsInfo(WaveformAnalyze.getqueueAnalyzeResult());

			            		ConfigParameter cfgFile = 
			            				CommUtil.getConfigParameterFromStruct(manufacturer, result.strProfileName, result.structConfigParameters);
			            		try
								{
									ConfigFileUtil.saveConfigToFile(this.context, cfgFile);
								}
								catch (IOException e) 
								{
									Log.d("***~~~***", "***=== saveConfigToFile:" + e.toString()); 
								}
			            		Log.d("***~~~***", "***=== reportConfig"); 
								// Reported with false, as every search outcome is; only
								// startAutoConfig without a search passes true.
								this.client.reportConfig(cfgFile, false);
								
								CommUtil.closeLogFile();
								return;
			            	}
		            		
		            		continue;
		            	}

			    		// analyze the best setting for chooseone.
						short portShuttle = paraCfg.getDirectionOutputWave();
						boolean bSettingFound = false;
						for( int k=1; k>=0; k--)
						{
							// bSettingFound ends both loops after the first get-setting reply, so
							// each profile adds at most one score here.
							if (askedToBeStopped() || bSettingFound)
			    			{
			    				break;
			    			}
							
	            			cfg.setOutputWaveDirection(portShuttle);
	            			paraCfg.setDirectionOutputWave(portShuttle);

							// test twice here
							for( int i=0;i<2;i++)
							{
								if (askedToBeStopped() || bSettingFound)
				    			{
				    				break;
				    			}
								
								Log.w(LOG_TAG, "Testing wave direction ["+portShuttle+"] --> Try # [" + (i+1) + "]");
								CommUtil.WriteLogIntoFile("Testing wave direction ["+portShuttle+"] --> Try # [" + (i+1) + "]");
								
								sleep(500);
								
								WaveformAnalyze.setProfileIndex(testCount);
								
								myUniMagReaderHelper.AutoConfigSetParameters(cfg);
								bReturnedCommand = false;
								myUniMagReaderHelper.setAutoConfigMsgReceiver(this);
			    			
								//send the get setting command to check the reader
								if (askedToBeStopped())
				    			{
				    				break;
				    			}
								// The get-setting reply returns with action code 4 and wakes
								// sendCmdGetSettingMutex.
								myUniMagReaderHelper.sendCommandGetSetting4AutoCondig();						
								Log.d("***~~~***", "***=== Get setting command"); 
			    			
								synchronized (sendCmdGetSettingMutex)
								{
									if(!mutexWaitProcess(sendCmdGetSettingMutex)) //8s later
					    				break;
					    			else
					    				stopEveryThing();
								}
								
								Log.d("***~~~***", "***===  command end");	
				    			if(bReturnedCommand == false)
				    			{	
				    				// A missing reply discards the waveform captured for this try,
				    				// so only answered tries are scored.
				    				WaveformAnalyze.clearWaveform();
				    				Log.d("***~~~***", "***=== Incorrect Setting Format, continue"); 
				    				CommUtil.WriteLogIntoFile("Incorrect Setting Format - ");
		        					continue;
		        				}
		        				else
		        				{
				            		// choose one best					            		
				            		numSettings++;
				            		// Once numSettings is above 0, later profiles off shuttle
				            		// channel 48 are skipped.
				            		countSuccess++;
					            		
				            		WaveformAnalyze.setProfileName(paraCfg.getModelNumber());
					            	WaveformAnalyze.setStructConfigParameters(paraCfg);
					            	// insert it
					            	double d = WaveformAnalyze.analyzeWaveform();
					            	
					            	Log.d("***~~~***", "***********************************");
					            	Log.d("***~~~***", "***=== Current Found Setting result");
					            	Log.w(LOG_TAG, "Setting data - [" + new String(Common.getHexStringFromBytes(commandResult)) + "]"); 
				            		CommUtil.WriteLogIntoFile("Found Setting result - [" + new String(Common.getHexStringFromBytes(commandResult)) + "]");
					            	Log.d("***~~~***", "****** Okay for " + paraCfg.getModelNumber() + " PROFILE, (" + indexOfProfileTried + "/" + profileCount + ")********");
						    		Log.d("***~~~***", "****** Analyze result = " + Common.getDoubleValue(d) + "********");
						    		CommUtil.WriteLogIntoFile("****** Okay for " + paraCfg.getModelNumber() + " PROFILE, (" + indexOfProfileTried + "/" + profileCount + ")********");
									CommUtil.WriteLogIntoFile("****** Analyze result = " + Common.getDoubleValue(d) + "********");
									
									client.reportProgress(fXMLCFG.getCurrentExecutionPercent(), d, paraCfg.getModelNumber());
	
					            	// choose one best by the result of rapidly
					            	WaveformAnalyzeResult result = WaveformAnalyze.chooseOneBestRapidly();
					            	if(result != null)
					            	{
					            		CommUtil.WriteLogIntoFile("********** CHOOSED ONE BEST FROM 3 RESULTS**********");
					            		
					            		// for display the result
					            		this.WriteWaveformAnalyzeResultsInfo(WaveformAnalyze.getqueueAnalyzeResult());
					            		
					            		Log.d("***~~~***", "********** CHOOSED ONE BEST FROM 3 RESULTS**********");
					            		Log.d("***~~~***", "**** Index of Profile = " + result.indexOfProfile + " ***");
					            		Log.d("***~~~***", "**** Analyze result = " + Common.getDoubleValue(result.resultOfAnalyze) + " ***");
					            		Log.d("***~~~***", "**** Profile Name = " + result.strProfileName + " ***");
		
					            		ConfigParameter cfgFile = 
					            				CommUtil.getConfigParameterFromStruct(manufacturer, result.strProfileName, result.structConfigParameters);
					            			            					            		
					            		try
										{
											ConfigFileUtil.saveConfigToFile(this.context, cfgFile);
										}
										catch (IOException e) 
										{
											Log.d("***~~~***", "***=== saveConfigToFile:" + e.toString()); 
										}
					            		Log.d("***~~~***", "***=== reportConfig"); 
				        				this.client.reportConfig(cfgFile,false);
				        				
										CommUtil.closeLogFile();
										return;
					            	}
					            	
						        	// Reached only when no early choice was made: the try is timed
						        	// as a success and the direction loops end.
						        	succeededTime.add(new long[] { Common.getTimeLastMs(P_time) });
						        	bSettingFound = true;
				    			}
							}
							
							// switch the output wave direction for the next pass
							if (1 == portShuttle)
							{
								portShuttle = 0;
							}
							else if (0 == portShuttle)
							{
								portShuttle = 1;
							}
						}
						
						if (!bSettingFound)
						{
							// One failedTime entry per profile when no direction answered, however
							// many tries it took.
							failedTime.add(new long[] { Common.getTimeLastMs(P_time) } );
						}
		        	}
		        	catch (Exception e)
		        	{
		        		// Any exception while trying a profile, including from sleep, sets
		        		// AudioControl's still-playing flag, logs the message and moves on to the
		        		// next profile.
		        		AudioControl.setStillPlayingAudio(true);
		        		Log.d(LOG_TAG, e.getMessage());
		        	}
				}
				
		   		// CHOOSE
		    	WaveformAnalyzeResult result = WaveformAnalyze.chooseOneBest();
		    	// chooseOneBest picks among every score queued during this run; null, as when no
		    	// profile scored, falls through to the sweep.
		    	if( (result != null) )
		    	{    		
		    		CommUtil.WriteCleanLogIntoFile("********** TO CHOOSED ONE BEST FROM PROFILES **********");
		    		
		    		// add log
		    		Log.d("***~~~***", "**********CHOOSED ONE BEST**********");
		    		Log.d("***~~~***", "**** Index of Profile = " + result.indexOfProfile + " ***");
		    		Log.d("***~~~***", "**** Analyze result = " + result.resultOfAnalyze + " ***");
		    		Log.d("***~~~***", "**** Profile Name = " + result.strProfileName + " ***");
		    		    		
		    		//for display the result
		    		this.WriteWaveformAnalyzeResultsInfo(WaveformAnalyze.getqueueAnalyzeResult());
		    		
		    		CommUtil.WriteCleanLogIntoFile("********** CHOOSED ONE BEST, <" + result.strProfileName + "> be selected**********");
		    		    		
		    		ConfigParameter cfg = CommUtil.getConfigParameterFromStruct(manufacturer, result.strProfileName, result.structConfigParameters);
		    		
		    		Log.d("***~~~***", "***=== reportConfig, input Freq=" + cfg.getInputFrequency()); 
		    		Log.d("***~~~***", "***=== reportConfig, input baud rate=" + cfg.getBaudRate());
		    		Log.d("***~~~***", "***=== reportConfig, buffersize=" + cfg.getReadBufferSize());
		    		CommUtil.WriteLogIntoFile("___________To Connect___________");
		    		CommUtil.WriteLogIntoFile("***=== reportConfig, input Freq=" + cfg.getInputFrequency()); 
		    		CommUtil.WriteLogIntoFile("***=== reportConfig, input baud rate=" + cfg.getBaudRate());
		    		CommUtil.WriteLogIntoFile("***=== reportConfig, buffersize=" + cfg.getReadBufferSize());
		    		CommUtil.WriteCleanLogIntoFile("Time cost info on " +AutoConfig.getModel());
		    	
		    		// print statistics info here
		    		int totalItems = countFailedProfiles - countSuccess;
					// totalItems is fetched profiles minus successes, and the part not in
					// failedTime is reported as skipped. For example, 10 fetched, 2 successes and
					// 5 failedTime entries give 8 failed, 3 of them skipped.
					if( (totalItems - failedTime.size()) >0)
					{
						CommUtil.WriteCleanLogIntoFile(totalItems + " profiles failed, include " + (totalItems - failedTime.size()) + " skipped");		
						CommUtil.WriteCleanLogIntoFile(failedTime.size() + " profiles tried and failed,average time:"+getAverageInfo(failedTime)+",failedTime size="+failedTime.size() );			
					}
					else
					{
						CommUtil.WriteCleanLogIntoFile(totalItems  + " profiles tried and failed,average time:"+getAverageInfo(failedTime)+",failedTime size="+failedTime.size() );		
					}
					CommUtil.WriteCleanLogIntoFile(countSuccess + " profiles succeeded,average time:"+getAverageInfo(succeededTime)+",SucceededTime size="+succeededTime.size() );	
		        	
		    		try 
					{
		    			ConfigFileUtil.saveConfigToFile(this.context, cfg);
					} 
					catch (IOException e) 
					{
						Log.d("***~~~***", "***=== saveConfigToFile:" + e.toString());
					}

		    		Log.d("***~~~***", "***=== reportConfig"); 
					this.client.reportConfig(cfg, false);
					
					CommUtil.closeLogFile();
		        	return;
		    	}
			}
        }         // end of xml file
		
        // Reached only when the XML stage produced no result, so the next run's XML stage starts
        // again from the first profile.
        resetProfileTriedIndex();
        
        // Counts recordings made in the sweep; printed as the No.3 stage total.
        int Audiowave_countDoMeasure = 0; 
        
        // Last baud rate and output frequency sent to the reader; the set-baud-rate commands go
        // out only when either changes, and both start at 0 so the first pair always sends.
        int IF_baudrate = 0, IF_freqOutput = 0;
        // Outer loop over the ConfigHelper's baud rates; getNextBaudRate returning 0, or a stop,
        // ends the sweep.
        for(;;)
        {
			// BAUDRATE
        	int nBaudRate = this.configHelper.getNextBaudRate();
            if (nBaudRate == 0 || askedToBeStopped())
            {
                break;
            }
            
            CommUtil.WriteLogIntoFile("****** ===== AUTO CONFIG LOG [2]===== ********");
            Log.d("***~~***", "****** ===== AUTO CONFIG LOG [2]===== ********");
    		Log.i(LOG_TAG,"AutoConfig: Trying baud rate ["+nBaudRate+"]");
			if( (!isSupportCommands) && (9600!=nBaudRate) )
			{
				continue;
			}
        	// The set-baud-rate command string is built once per baud rate and reused for each
        	// output frequency.
        	String strCommandSetBaudRate = 
        			CommUtil.packageCommandSetBaudRate(750, "02534101", Integer.toString(nBaudRate), 5000);

            while(true)
            {
            	// Middle loop over output frequencies; when they run out or a stop is seen, both
            	// frequency queues are refilled and control moves to the next baud rate.
            	int nOutputFreuqncy = this.configHelper.getNextOutputFreuqncy();
            	if(nOutputFreuqncy > 0 && !askedToBeStopped())
            	{
            		Log.i(LOG_TAG,"Trying with Output Frequency = ["+nOutputFreuqncy+"]");
            		
            		if( isSupportCommands )
            		{
            			// set the baud rate only when baud rate or output frequency changed
            			if( (nBaudRate!=IF_baudrate) || (nOutputFreuqncy != IF_freqOutput) )
            			{            			
	            			// Two senders that differ only in their third argument, 0 and 1; if
	            			// the first throws, the second is skipped and the exception is only
	            			// logged.
	            			StringCommandSender  s1 = new StringCommandSender(strCommandSetBaudRate, nOutputFreuqncy, 0, 500, null);
	            			StringCommandSender  s2 = new StringCommandSender(strCommandSetBaudRate, nOutputFreuqncy, 1, 500, null);
	            			
	            			Log.i(LOG_TAG,"AutoConfig: Setting baud rate [" + nBaudRate + "] using output frequency [" + nOutputFreuqncy + "]");
	            			try 
	            			{
		            			s1.initialze();
		            			s1.executeCommand();
		            			
		            			s2.initialze();
		            			s2.executeCommand();
	            			}
	            			catch(Exception e)
	            			{
	            				Log.w(LOG_TAG, e.getMessage());
	            			}
			            	// Recorded even when sending threw, so the same pair is not sent
			            	// again.
			            	IF_baudrate = nBaudRate;
			            	IF_freqOutput = nOutputFreuqncy;
            			}
            		}
            		else
            		{            			
            			// Without commands nothing is sent; the pair is only tracked.
            			if( (nBaudRate!=IF_baudrate) || (nOutputFreuqncy != IF_freqOutput) )
            			{
	            			IF_baudrate = nBaudRate;
	            			IF_freqOutput = nOutputFreuqncy;
            			}
            		}

        			try 
        			{
        				// A new parser per output frequency; if the ConfigHelper's parameters are
        				// rejected, the queues are refilled and the sweep moves to the next baud
        				// rate.
        				waveformParser = new WaveformParser(manufacturer, model, this.configHelper);
        				
        				waveformParser.setEnableSaveLog(bSaveLog);
        			} 
        			catch (InvalidParameterException e) 
        			{
        				Log.w(LOG_TAG, e.getMessage());
        				
        				this.configHelper.populateInputFrequencyQueue();
        				this.configHelper.populateOutputFrequencyQueue();
        				break;
        			}
        			
            		while(true)
                	{
            			// Inner loop over input frequencies; a value of 0 or less, or a stop,
            			// returns to the next output frequency.
            			int nInputFreuqncy = this.configHelper.getNextInputFrequency();
            			if((nInputFreuqncy <= 0) || askedToBeStopped())
            			{
            				// back to the next output frequency
            				break;
            			}
            			
                		Log.i(LOG_TAG, "Trying with Output Frequency = [" + nOutputFreuqncy + "]");
                		Log.i(LOG_TAG, "Trying with Input Frequency  = [" + nInputFreuqncy + "]");
    					
    					client.reportProgress(this.configHelper.getCurrentExecutionPercent());

    					// for comm test
    					long P_time = Common.getCurrentTime();
    					
    					// Each input frequency gets a fresh recorder bound to the shared parser
    					// and both handshake monitors.
    					RecordThread recordThread = new RecordThread(waveformParser, 
    							recordMutex, playMutex, this.configHelper);
    					
    					try
                		{
                    		recordThread.initializeAudioRecord(nInputFreuqncy);
                    		
                    		Log.v(LOG_TAG, "MainThread starts the RecordThread and waits for RecordThread to initialize");

                			// The recorder thread is started while this thread holds recordMutex,
                			// so it cannot enter the monitor to notify until wait releases it, and
                			// the notify is not missed. The wait has no timeout and ends on a
                			// notify, from the recorder or safeStop.
                			synchronized (recordMutex)
	                		{
                				new Thread(recordThread).start();
                				try
                				{
		                        	recordMutex.wait();
                				}
                				catch (InterruptedException e)
                				{
                				}
                				
            					// Each recording counts once in both totals, whatever its outcome.
            					countFailedProfiles++;
            					Audiowave_countDoMeasure++;
	                		}
                    		
                    		AudioControl.setStillPlayingAudio(true);
                            Log.v(LOG_TAG, "MainThread starts the PlayThread");
                            // The power-up tone thread plays at the output frequency while the
                            // recorder captures.
                            PowerUpThread playThread = new PowerUpThread(playMutex, CommUtil.PowerUpFrequency.PowerupWith2_4K, this.configHelper);
                            playThread.initializeAudioTrack(nOutputFreuqncy);
                            new Thread(playThread).start();
                            synchronized (recordMutex)
                            {
                                try
                                {
                                    Log.d(LOG_TAG, "MainThread waits for the audio to be read");
                                    // Up to 180000 ms, three minutes, for the capture; an earlier
                                    // notify or interrupt goes straight to parsing.
                                    recordMutex.wait(180000);
                                }
                                catch (InterruptedException e)
                                {
                                    Log.d(LOG_TAG, "MainThread is notified. Start to process read audio");
                                }
                            }

                            // parseData judges the captured waveform; false leads to the
                            // failedTime entry for this input frequency.
                            boolean isParsed = waveformParser.parseData();
                            if (isParsed)
                            {
                            	// Without commands a parse alone is accepted: the ConfigHelper's
                            	// current ConfigParameter is saved, logged and reported.
                            	if( !this.isSupportCommands)
                            	{
                            		succeededTime.add(new long[] { Common.getTimeLastMs(P_time) } );
                            		countSuccess++;
                            		
                            		try 
                            		{
                            			ConfigFileUtil.saveConfigToFile(this.context, this.configHelper.getCurrentConfigParameter());
                            		} 
                            		catch (IOException e) 
                            		{
                            		}    
                            		
                    				ConfigParameter cfgRIR = 
                                			this.configHelper.getCurrentConfigParameter();
                    				
                    				CommUtil.WriteLogIntoFile("***=== reportConfig, input Freq=" + cfgRIR.getInputFrequency()); 
                    				CommUtil.WriteLogIntoFile("***=== reportConfig, input baud rate=" + cfgRIR.getBaudRate()); 
                    				CommUtil.WriteLogIntoFile("***=== reportConfig, buffersize=" + cfgRIR.getReadBufferSize()); 
                    				
                            		CommUtil.WriteCleanLogIntoFile("Time cost info on " +AutoConfig.getModel());
                            		CommUtil.WriteCleanLogIntoFile(countFailedProfiles + " profiles failed," +"average time:"+getAverageInfo(failedTime) );		
                					CommUtil.WriteCleanLogIntoFile(countSuccess + " profiles succeeded," +"average time:"+getAverageInfo(succeededTime) );	
                					
                					client.reportConfig(cfgRIR, false);
                					
                					CommUtil.closeLogFile();
                					
                                    return;                                			
                            	}
                            	else
                            	{
                            		Command command;
                            		
                            		command = new GetSettingCommand();

                            		// Tries direction 1 then 0, running GetSettingCommand twice in
                            		// each with a fresh CommandExecutor; no response or a bad
                            		// format moves to the next try, and the first valid reply
                            		// saves and reports the config. If all four fail, the loop
                            		// ends and failedTime gets an entry.
                            		for( int k=1; k>=0; k--)
                            		{
                            			if (askedToBeStopped())
                    					{
                    						break;
                    					}
                            			
    	                                this.configHelper.setCurrentOutputWaveDirection((short)k);
    	                                
                            			// test twice here
                            			for( int i=0;i<2;i++)
                            			{
                            				if (askedToBeStopped())
                        					{
                        						break;
                        					}

                                            commandExecutor = new CommandExecutor(this.configHelper.getCurrentConfigParameter());
    				                        commandExecutor.setEnableSaveLog(bSaveLog);
    				                        // The same command object serves all four tries, so it
    				                        // is reset before each run.
    				                        command.reset();
    				                        
    				                        Log.w(LOG_TAG, "Testing wave direction ["+k+"] --> Try # [" + (i+1) + "]");
    				                        commandExecutor.execute(command);
    				                        if (command.getResponse() == null)
    				                        {
    				                        	// The executor is stopped before the next try
    				                        	// creates a new one.
    				                        	commandExecutor.stop();
    				                        
    				                        	Log.w(LOG_TAG, "No Response from Send GetSetting command");
    				                        	
    				                        	continue;
    				                        }
    				                        else
    				                        {
    				                        	if(!command.isResponseFormatValid())
    				                        	{
    				                        		Log.w(LOG_TAG, "Incorrect Format - ");
    				                        		commandExecutor.stop();
    				                        	
    				                        		continue;
    				                        	}
    				                        	
    				                        	countSuccess++;
    				                        	byte[] bsSetting = command.getResponse();
    				                        	String strResult = new String(bsSetting);
    				                        	Log.w(LOG_TAG, "Found result - [" + strResult + "]");
    				                        	
    				                        	try 
    				                    		{
    				                    			ConfigFileUtil.saveConfigToFile(this.context, this.configHelper.getCurrentConfigParameter());
    				                    		} 
    				                    		catch (IOException e) 
    				                    		{
    				                    		}
    				                        	
    				                        	ConfigParameter cfgUniMag = 
    			                            			this.configHelper.getCurrentConfigParameter();
    				                        	
    				                        	CommUtil.WriteLogIntoFile("***=== reportConfig, input Freq=" + cfgUniMag.getInputFrequency()); 
    				                        	CommUtil.WriteLogIntoFile("***=== reportConfig, input baud rate=" + cfgUniMag.getBaudRate()); 
    				                        	CommUtil.WriteLogIntoFile("***=== reportConfig, buffersize=" + cfgUniMag.getReadBufferSize()); 
    				                            
    				                            succeededTime.add(new long[] { Common.getTimeLastMs(P_time) } );
    				                            
    				                            CommUtil.WriteCleanLogIntoFile("Time cost info on " +AutoConfig.getModel());
    				                            // Failures here are recordings plus skipped profiles
    				                            // minus successes, as both counters were shared with
    				                            // the XML stage.
    				                            CommUtil.WriteCleanLogIntoFile((countFailedProfiles-countSuccess) + " profiles failed," +"average time:"+getAverageInfo(failedTime) );		
    				                            CommUtil.WriteCleanLogIntoFile(countSuccess + " profiles succeeded," +"average time:"+getAverageInfo(succeededTime) );
    				                            
    				                            client.reportConfig(cfgUniMag, false);
    				                            
    				                            CommUtil.closeLogFile();
    				                            
    				                            return;
    				                        }
                            			}
                            		}
                            	}
                            }
        				}
                        catch (ConfigMinorAdjustmentException e)
                        {
                            // Minor-adjustment and invalid-parameter failures go straight to the
                            // next input frequency without a failedTime entry.
                            AudioControl.setStillPlayingAudio(true);
                            Log.d(LOG_TAG, e.getMessage());
                            continue;
                        }
                        catch (InvalidParameterException e)
                        {
                            AudioControl.setStillPlayingAudio(true);
                            Log.d(LOG_TAG, e.getMessage());
                            continue;
                        }
                        catch (ConfigRetryException e)
                        {
                            // A retry refills the input queue only when an output frequency is
                            // current but input is exhausted, so its inputs are tried again; the
                            // failedTime entry below is still added.
                            if (this.configHelper.getCurrentOutputFrequency() != 0 && this.configHelper.getCurrentInputFrequency() == 0)
                            {
                                Log.d(LOG_TAG, e.getMessage());
                                this.configHelper.populateInputFrequencyQueue();
                            }

                            AudioControl.setStillPlayingAudio(true);
                        }
        				
                    	// Reached when this input frequency ended without a result and without a
                    	// minor-adjustment or invalid-parameter exception.
                    	failedTime.add(new long[] { Common.getTimeLastMs(P_time) } );          	//store failed counter
                	}
            	}
            	else
            	{
    				this.configHelper.populateInputFrequencyQueue();
    				this.configHelper.populateOutputFrequencyQueue();
    				
    				break; 
            	}   
            }
        } 
                
        // Reached when the sweep finishes without a result; a null config tells the client of
        // failure unless a stop ended the search.
        if (!askedToBeStopped())
		{
        	this.client.reportConfig(null, false);
		}
        
    	CommUtil.WriteCleanLogIntoFile("Time cost info on " +AutoConfig.getModel());
		CommUtil.WriteCleanLogIntoFile("Totally " + countFailedProfiles + " profiles failed," +"average time:"+getAverageInfo(failedTime) );		

		//print statics info
		CommUtil.WriteCleanLogIntoFile("===== Summary of No.3 stageprofiles count =====");
		CommUtil.WriteCleanLogIntoFile("No.3 stage " + Audiowave_countDoMeasure + " profiles." );
		
        CommUtil.WriteCleanLogIntoFile("***MainThread completes processing audio data***");
        CommUtil.closeLogFile();
        
        Log.d(LOG_TAG, "MainThread completes processing audio data");
    }
    
    private String getAverageInfo(List<long[]> list)
	{
		// Averages the first element of each entry; an empty list gives an empty string.
		// total/size is a long division done before the float conversion, so 1001 and 1000 ms
		// average to 1000, printed by %03f as 1.000000 s.
		int size = list.size();
		if(size <= 0) {return "";}
		long total = 0;
		for(int i=0;i<size;i++)
		{
			total+=list.get(i)[0];
		}
		float result = total/size;
		return String.format("%03f s", result/1000);
	}
	/**
	 * Static, so shared by every AutoConfig instance and kept between runs: the XML stage of both
	 * searches skips that many profiles. Cleared by resetProfileTriedIndex, which each search
	 * calls before its sweep.
	 */
	private static int indexOfProfileTried = 0;
	public static void resetProfileTriedIndex()
	{
		indexOfProfileTried=0;
	}
	/**
	 * Takes the first profile that works, step by step: an XML profile passing the power-up check,
	 * and with commands a get-setting check, is saved and reported at once, and otherwise the
	 * sweep runs as in configUniMagSelectBestOne but without WaveformAnalyze scoring or timing
	 * statistics.
	 */
	private void configUniMag() throws Exception
    {
    	Log.i(LOG_TAG, "Start to configure " + model + " by " + manufacturer );
    	CommUtil.WriteLogIntoFile("****** ===== Start to auto configure " + model + " ===== ********");

    	// Unlike configUniMagSelectBestOne, no stop check comes before the first progress report.
    	client.reportProgress(0);

        CommUtil.createLogFile(this.context);
        CommUtil.setEnableSaveLog(bSaveLog);
        
        // LOG for step by step
        CommUtil.WriteLogIntoFile("****** ===== AUTO CONFIG LOG STEP BY STEP [1]===== ********");
  
		if( null != strXMLfilename)
        {    			
        	ConfigFromXMLFile fXMLCFG = new ConfigFromXMLFile();
        	// Initial reads the model, as in configUniMagSelectBestOne.
        	fXMLCFG.setModelNumber(model);
        	if(fXMLCFG.Initial(strXMLfilename, manufacturer))
        	{
        		int testCount = 0;
				StructConfigParameters sCPS;
				int profileCount = fXMLCFG.getProfileCount();
				for(;;)
				{
					sCPS = fXMLCFG.getNextConfig();
		    		if (null == sCPS)
		    			break;
		    		
		    		if (askedToBeStopped())
					{
						break;
					}
		    		
					testCount++;
					// Same resume rule as in configUniMagSelectBestOne, using the shared static
					// index.
					if( testCount <= indexOfProfileTried)
					{
						continue;
					}
					else
					{
						indexOfProfileTried++;
					}
		    		
					
					int nBaudRate = sCPS.getBaudRate();
					// Same filters as the best-one search, but skipped profiles are not counted
					// anywhere.
					if((!isSupportCommands) && (9600!=nBaudRate))
					{
						continue;
					}
					
					if(!Common.checkFrequencySupported(sCPS.getFrequenceInput(), sCPS.getFrequenceOutput()))
					{
						continue;
					}
		    		

					client.reportProgress(fXMLCFG.getCurrentExecutionPercent());
					// add log
					CommUtil.WriteLogIntoFile("****** TRY " + sCPS.getModelNumber() + " PROFILE********");
					CommUtil.WriteLogIntoFile("****** PROFILE Index: " + indexOfProfileTried + "/" + profileCount + "********");					
					Log.d("***~~~***", "****** TRY " + sCPS.getModelNumber() + " PROFILE********");
					Log.d("***~~~***", "****** PROFILE Index: " + indexOfProfileTried + "/" + profileCount + "********");
	                  
					ConfigParameter cfg = CommUtil.getConfigParameterFromStruct(manufacturer, sCPS.getModelNumber(), sCPS);
	                if(cfg != null)
	                {
	                	cfg.setPreambleFactor((short) 2); 
	                }
	                

	        		// for set baudrate
		    		if ( isSupportCommands )
	    			{
		    			trySetBaudrate(cfg);
	    			}
	
		        	try 
		        	{
		                sleep(500);
		                
		        		myUniMagReaderHelper.AutoConfigSetParameters(cfg);
		        		bReturnedCommand = false;
		        		myUniMagReaderHelper.setAutoConfigMsgReceiver(this);
		        		
		        		//send the get powerup string command to check the reader
		        		myUniMagReaderHelper.sendCommandGetPowerupString4AutoCondig();                		
		        		Log.d("***~~~***", "***=== Geting power up string command"); 
		        		
		        		synchronized (sendCmdGetPowerStringMutex) 
		        		{
		        			try 
		        			{
		        				// A single wait of up to 8000 ms, cut short by the reply or
		        				// timeout callback; unlike mutexWaitProcess it does not check for
		        				// a stop.
		        				sendCmdGetPowerStringMutex.wait(MutexTimeoutDefault);
		        				stopEveryThing();
		        			} 
		        			catch (InterruptedException e1) 
		        			{
		        			}
		        		}
		        		
		        		Log.d("***~~~***", "***===  command end"); 
		    			if(bReturnedCommand == false)
		    			{
		    				Log.d("***~~~***", "***=== failed to get powerup string, continue"); 
		    				CommUtil.WriteLogIntoFile("failed to get powerup string, continue - ");
		    				
		    				continue;
		    			}
		    			else
		    			{
		    				Log.d("***~~~***", "***=== Get the powerup string, now checking the format..."); 
		    				String strResult = new String(Common.getHexStringFromBytes(commandResult));
		            		Log.w(LOG_TAG, "Found result - [" + strResult + "]");

		            		CommUtil.WriteLogIntoFile("Get Powerup String - [" + new String(commandResult) + "]");
		                	
		    			}
		        		if (askedToBeStopped())
						{
							break;
						}	
				    	
						// A reply without the IDT prefix moves on to the next profile.
						if (new String(commandResult).startsWith("IDT") == false)
						{
							continue;				    
						} 
		        					        		
						CommUtil.WriteLogIntoFile("Get Power up string okay. Begin to get settings.");
		        		
						// Without commands a valid power-up reply is enough: after a 500 ms pause
						// cfg is saved and reported.
						if( !this.isSupportCommands)
						{
							sleep(500);
							Log.d("***~~~***", "***=== Search the profile okay without support commands."); 
							CommUtil.WriteLogIntoFile("search the profile okay without support commands.");
		
							// write the cnt file
				        	Log.d("***~~~***", "***=== WriteLogIntoFile"); 
		
				        	try 
				        	{
								ConfigFileUtil.saveConfigToFile(this.context, cfg);
							} 
				        	catch (IOException e) 
							{
				        		Log.d("***~~~***", "***=== saveConfigToFile:" + e.toString()); 
							}

			            	Log.d("***~~~***", "****** Okay for " + sCPS.getModelNumber() + " PROFILE, (" + indexOfProfileTried + "/" + profileCount + ")********");
							CommUtil.WriteLogIntoFile("****** Okay for " + sCPS.getModelNumber() + " PROFILE, (" + indexOfProfileTried + "/" + profileCount + ")********");
			          
				        	Log.d("***~~~***", "***=== reportConfig"); 
							this.client.reportConfig(cfg, false);
							
							CommUtil.closeLogFile();
				        	return;
						}
		    			
			    		// set the setting update
		    			//only two settings for S3
			    		short portShuttle = sCPS.getDirectionOutputWave();
						// Same two-direction, two-try get-setting loop as the best-one search, but
						// the first reply wins at once: cfg, holding the direction that answered,
						// is saved and reported.
						for( int k=1; k>=0; k--)
						{
							if (askedToBeStopped())
			    			{
			    				break;
			    			}
							
	            			cfg.setOutputWaveDirection(portShuttle);
	            			sCPS.setDirectionOutputWave(portShuttle);

							for( int i=0;i<2;i++)
							{
								if (askedToBeStopped())
				    			{
				    				break;
				    			}
								
								Log.w(LOG_TAG, "Testing wave direction ["+portShuttle+"] --> Try # [" + (i+1) + "]");
								CommUtil.WriteLogIntoFile("Testing wave direction ["+portShuttle+"] --> Try # [" + (i+1) + "]");
								
								sleep(500);
								myUniMagReaderHelper.AutoConfigSetParameters(cfg);
								bReturnedCommand = false;
								myUniMagReaderHelper.setAutoConfigMsgReceiver(this);
			    			
								//send the get setting command to check the reader
								myUniMagReaderHelper.sendCommandGetSetting4AutoCondig();						
								Log.d("***~~~***", "***=== Get setting command"); 
			    			       	   	
				    			synchronized (sendCmdGetSettingMutex) 
				    			{				    				
				        			try 
				                	{
				                		sendCmdGetSettingMutex.wait(MutexTimeoutDefault);
				                		stopEveryThing();
									} 
				                	catch (InterruptedException e1) 
									{
									}
				    			}
				    			
				    			Log.d("***~~~***", "***===  command end");	
				    			if(bReturnedCommand == false)
				    			{	
				    				Log.d("***~~~***", "***=== Incorrect Setting Format, continue"); 
				    				Log.w(LOG_TAG, "Incorrect Format - ");
				    				CommUtil.WriteLogIntoFile("Incorrect Setting Format - ");

		        					continue;
		        				}
		        				else
		        				{
				    				Log.d("***~~~***", "***=== Found Setting result"); 
				    				String strResult = new String(Common.getHexStringFromBytes(commandResult));
				            		Log.w(LOG_TAG, "Found result - [" + strResult + "]");
				            		
				            		// write log file for step by step
				            		CommUtil.WriteLogIntoFile("Found Setting result - [" + new String(commandResult) + "]");
				            	
		    		        		// write the cnt file
					            	Log.d("***~~~***", "***=== WriteLogIntoFile");

					            	try 
				            		{
										ConfigFileUtil.saveConfigToFile(this.context, cfg);
									} 
				            		catch (IOException e) 
									{
										Log.d("***~~~***", "***=== saveConfigToFile:" + e.toString()); 
									}

					            	Log.d("***~~~***", "****** Okay for " + sCPS.getModelNumber() + " PROFILE, (" + indexOfProfileTried + "/" + profileCount + ")********");
									CommUtil.WriteLogIntoFile("****** Okay for " + sCPS.getModelNumber() + " PROFILE, (" + indexOfProfileTried + "/" + profileCount + ")********");
		
					            	Log.d("***~~~***", "***=== reportConfig"); 
				        			this.client.reportConfig(cfg, false);					        			
				        			
									CommUtil.closeLogFile();
									
				        			return;
				    			}
							}
							
							// switch the output wave direction for the next pass
							if (1 == portShuttle)
							{
								portShuttle = 0;
							}
							else if (0 == portShuttle)
							{
								portShuttle = 1;
							}
						}
					}
					catch (Exception e)
					{
						AudioControl.setStillPlayingAudio(true);
						Log.d(LOG_TAG, e.getMessage());
					}
				}
        	}
        }         
    
        
        // LOG for step by step
        CommUtil.WriteLogIntoFile("****** ===== AUTO CONFIG LOG [2]===== ********");
        Log.d("***~~***", "****** ===== AUTO CONFIG LOG [2]===== ********");
        // Cleared before the sweep, so the next run's XML stage starts from the first profile.
        resetProfileTriedIndex();
        
        int IF_baudrate = 0, IF_freqOutput = 0;
        // This baud-rate loop has no stop check of its own; after a stop each output-frequency
        // pass breaks at once, and the loop runs on until getNextBaudRate returns 0.
        for(;;)
        {
			// BAUDRATE
        	int nBaudRate = this.configHelper.getNextBaudRate();
            if (nBaudRate == 0)
            {
                break;
            }
            
    		Log.i(LOG_TAG,"AutoConfig: Trying baud rate ["+nBaudRate+"]");
			if( (!isSupportCommands) && (9600!=nBaudRate) )
			{
				continue;
			}
        	String strCommandSetBaudRate = 
        			CommUtil.packageCommandSetBaudRate(750, "02534101", Integer.toString(nBaudRate), 5000);

            while(true)
            {
            	int nOutputFreuqncy = this.configHelper.getNextOutputFreuqncy();
            	if(nOutputFreuqncy > 0 && !askedToBeStopped())
            	{
            		Log.i(LOG_TAG,"Trying with Output Frequency = ["+nOutputFreuqncy+"]");
            		
            		if( isSupportCommands )
            		{
            			// set the baud rate only when baud rate or output frequency changed
            			if( (nBaudRate!=IF_baudrate) || (nOutputFreuqncy != IF_freqOutput) )
            			{            			
	            			StringCommandSender  s1 = new StringCommandSender(strCommandSetBaudRate, nOutputFreuqncy, 0, 500, null);
	            			StringCommandSender  s2 = new StringCommandSender(strCommandSetBaudRate, nOutputFreuqncy, 1, 500, null);
	            			
	            			Log.i(LOG_TAG,"AutoConfig: Setting baud rate [" + nBaudRate + "] using output frequency [" + nOutputFreuqncy + "]");
	            			try 
	            			{
		            			s1.initialze();
		            			s1.executeCommand();
		            			
		            			s2.initialze();
		            			s2.executeCommand();
	            			}
	            			catch(Exception e)
	            			{
	            				Log.w(LOG_TAG, e.getMessage());
	            			}
			            	IF_baudrate = nBaudRate;
			            	IF_freqOutput = nOutputFreuqncy;
            			}
            		}
            		else
            		{            			
            			if( (nBaudRate!=IF_baudrate) || (nOutputFreuqncy != IF_freqOutput) )
            			{
	            			IF_baudrate = nBaudRate;
	            			IF_freqOutput = nOutputFreuqncy;
            			}
            		}

        			try 
        			{
        				waveformParser = new WaveformParser(manufacturer, model, this.configHelper);
        				
        				waveformParser.setEnableSaveLog(bSaveLog);
        			} 
        			catch (InvalidParameterException e) 
        			{
        				Log.w(LOG_TAG, e.getMessage());
        				
        				this.configHelper.populateInputFrequencyQueue();
        				this.configHelper.populateOutputFrequencyQueue();
        				break;
        			}
        			
            		while(true)
                	{
            			int nInputFreuqncy = this.configHelper.getNextInputFrequency();
            			if((nInputFreuqncy <= 0) || askedToBeStopped())
            			{
            				// back to the next output frequency
            				break;
            			}
            			
                		Log.i(LOG_TAG, "Trying with Output Frequency = [" + nOutputFreuqncy + "]");
                		Log.i(LOG_TAG, "Trying with Input Frequency  = [" + nInputFreuqncy + "]");
    					
    					client.reportProgress(this.configHelper.getCurrentExecutionPercent());
    					
    					RecordThread recordThread = new RecordThread(waveformParser, 
    							recordMutex, playMutex, this.configHelper);
    					
    					try
                		{
                    		recordThread.initializeAudioRecord(nInputFreuqncy);
                    		
                    		Log.v(LOG_TAG, "MainThread starts the RecordThread and waits for RecordThread to initialize");

                			synchronized (recordMutex)
	                		{
                				new Thread(recordThread).start();
                				try
                				{
		                        	recordMutex.wait();
                				}
                				catch (InterruptedException e)
                				{
                				}
	                		}
                    		
                    		AudioControl.setStillPlayingAudio(true);
                            Log.v(LOG_TAG, "MainThread starts the PlayThread");
                            PowerUpThread playThread = new PowerUpThread(playMutex, CommUtil.PowerUpFrequency.PowerupWith2_4K, this.configHelper);
                            playThread.initializeAudioTrack(nOutputFreuqncy);
                            new Thread(playThread).start();
                            synchronized (recordMutex)
                            {
                                try
                                {
                                    Log.d(LOG_TAG, "MainThread waits for the audio to be read");
                                    recordMutex.wait(180000);
                                }
                                catch (InterruptedException e)
                                {
                                    Log.d(LOG_TAG, "MainThread is notified. Start to process read audio");
                                }
                            }

                            // A failed parse goes to the next input frequency; this search keeps
                            // no timing.
                            if (!waveformParser.parseData())
                            {
                            	continue;
                            }
                            
                        	if( !this.isSupportCommands)
                        	{
                        		try 
                        		{
                        			ConfigFileUtil.saveConfigToFile(this.context, this.configHelper.getCurrentConfigParameter());
                        		} 
                        		catch (IOException e) 
                        		{
                        		}    
                        		
            					client.reportConfig(this.configHelper.getCurrentConfigParameter(), false);
            					
            					CommUtil.closeLogFile();
            					
                                return;                                			
                        	}
                        	
                    		// Same direction loop as the sweep in configUniMagSelectBestOne,
                    		// without the success counters.
                    		Command command = new GetSettingCommand();

                    		for( int k=1; k>=0; k--)
                    		{
                    			if (askedToBeStopped())
            					{
            						break;
            					}
                    			
                                this.configHelper.setCurrentOutputWaveDirection((short)k);
                                
                    			// test twice here
                    			for( int i=0;i<2;i++)
                    			{
                    				if (askedToBeStopped())
                					{
                						break;
                					}

                                    commandExecutor = new CommandExecutor(this.configHelper.getCurrentConfigParameter());
			                        commandExecutor.setEnableSaveLog(bSaveLog);
			                        command.reset();
			                        
			                        Log.w(LOG_TAG, "Testing wave direction ["+k+"] --> Try # [" + (i+1) + "]");
			                        commandExecutor.execute(command);
			                        if (command.getResponse() == null)
			                        {
			                        	commandExecutor.stop();
			                        
			                        	Log.w(LOG_TAG, "No Response from Send GetSetting command");
			                        	
			                        	continue;
			                        }
			                        else
			                        {
			                        	if(!command.isResponseFormatValid())
			                        	{
			                        		Log.w(LOG_TAG, "Incorrect Format - ");
			                        		commandExecutor.stop();
			                        	
			                        		continue;
			                        	}
			                        	
			                        	Log.w(LOG_TAG, "Found result - [" + new String(command.getResponse()) + "]");
			                        	
			                        	try 
			                    		{
			                    			ConfigFileUtil.saveConfigToFile(this.context, this.configHelper.getCurrentConfigParameter());
			                    		} 
			                    		catch (IOException e) 
			                    		{
			                    		}
			                        	
			                        	client.reportConfig(this.configHelper.getCurrentConfigParameter(), false);
			                        	
			                        	CommUtil.closeLogFile();
			                        	
			                        	return;
			                        }
                    			}
                    		}
        				}
                        catch (ConfigMinorAdjustmentException e)
                        {
                            // All three exceptions leave the try and continue with the next input
                            // frequency; a retry may first refill the input queue.
                            AudioControl.setStillPlayingAudio(true);
                            Log.d(LOG_TAG, e.getMessage());
                        }
                        catch (InvalidParameterException e)
                        {
                            AudioControl.setStillPlayingAudio(true);
                            Log.d(LOG_TAG, e.getMessage());
                        }
                        catch (ConfigRetryException e)
                        {
                            if (this.configHelper.getCurrentOutputFrequency() != 0 && this.configHelper.getCurrentInputFrequency() == 0)
                            {
                                Log.d(LOG_TAG, e.getMessage());
                                this.configHelper.populateInputFrequencyQueue();
                            }

                            AudioControl.setStillPlayingAudio(true);
                        }
                	}
            	}
            	else
            	{
    				this.configHelper.populateInputFrequencyQueue();
    				this.configHelper.populateOutputFrequencyQueue();
    				
    				break; 
            	}   
            }
        } 
                
        if (!askedToBeStopped())
		{
        	this.client.reportConfig(null, false);
		}
        
        CommUtil.closeLogFile();
        
        Log.d(LOG_TAG, "MainThread completes processing audio data");
    }

	// /////////////////////////////////////////////////////////////
	//
	// sync objects...
	private final Object sendCmdSetBaudrateMutex = new Object();
	/**
	 * Each command type has its own monitor: the worker waits on it after sending, and the reply
	 * and timeout callbacks for that action code notify it.
	 */
	private final Object sendCmdGetPowerStringMutex = new Object();
	private final Object sendCmdGetSettingMutex = new Object();

    /**
     * Guards askedToBeStopped; safeStop waits on it, and askedToBeStopped() notifies it once the
     * flag is set.
     */
    private final Object stopConfigMutex = new Object();
    
	/**
	 * Wakes any thread waiting on the three command monitors, so a worker mid-wait reads its flag
	 * at once; each notifyAll is made inside its own synchronized block, as Java requires.
	 */
	public void notifyAllMutex()
	{
			synchronized (sendCmdSetBaudrateMutex) 
            { 
				sendCmdSetBaudrateMutex.notifyAll();
			}	            		

			synchronized (sendCmdGetPowerStringMutex) 
            {
				sendCmdGetPowerStringMutex.notifyAll();
			}
			
			synchronized (sendCmdGetSettingMutex) 
            {
				sendCmdGetSettingMutex.notifyAll();
			}		
	}
	
    /**
     * Order matters: the pending command is cancelled and waiters woken, the flag is set, and the
     * waiters are woken again so a worker that began waiting in between also wakes. Up to 3000 ms
     * are then spent on stopConfigMutex until the worker's next askedToBeStopped() call notifies
     * it; finally the executor is stopped and the record and play monitors notified. It returns
     * even if the worker has not finished.
     */
    public void safeStop()
    {
    	stopEveryThing();
    	notifyAllMutex();
    	
    	Log.d("***---***", "safe stop the auto config thread");
    	
    	synchronized (stopConfigMutex) 
        {
    		askedToBeStopped = true;
    	}
    	
    	// Clears AudioControl's still-playing flag, which the search's failure paths set to true.
    	AudioControl.setStillPlayingAudio(false);
    	
    	Log.d("***--1--***", "sendCmdSetBaudrateMutex.notifyAll()");
    	synchronized (sendCmdSetBaudrateMutex) 
        { 
            try
            {
            	sendCmdSetBaudrateMutex.notifyAll();
            }
            catch (Exception e)
        	{
            	
        	}
		}	            	

		Log.d("***--2--***", "sendCmdGetPowerStringMutex.notifyAll()");
		synchronized (sendCmdGetPowerStringMutex) 
        {
			try
			{
				sendCmdGetPowerStringMutex.notifyAll();
			}
			catch (Exception e)
        	{
			}
		}
		
		Log.d("***--3--***", "sendCmdGetSettingMutex.notifyAll()");
		synchronized (sendCmdGetSettingMutex) 
        {
			try
			{
				sendCmdGetSettingMutex.notifyAll();
			}
			catch (Exception e)
        	{
			}
		}		

		Log.d("***--4--***", "stopConfigMutex.wait()");
    	synchronized (stopConfigMutex) 
        {
    		// The flag was set above, so this wait always runs, for at most 3000 ms.
    		if (askedToBeStopped)
        	{
    			try
    			{
    				// wait for the main thread to notice the stop request
    				stopConfigMutex.wait(3000);
    			} 
    			catch (InterruptedException e) 
    			{
    				e.printStackTrace();
    			}
    		}
    	}
		Log.d("***--5--***", "stopConfigMutex.wait() finished.");
    	
    
		// commandExecutor holds the last executor created by a sweep, if any.
		if (this.commandExecutor != null)
		{
			this.commandExecutor.stop();
		}
		
		// Notifying both audio monitors ends the worker's recorder waits, including the one with
		// no timeout.
		if (this.playMutex != null)
		{
			synchronized (this.playMutex)
            {
				this.playMutex.notifyAll();
            }
		}
		
		if (this.recordMutex != null)
		{
			synchronized (this.recordMutex)
            {
				this.recordMutex.notifyAll();
            }
		}	
		
		Log.d("***---***", "okay to stop the auto config thread");
    }
    
    /**
     * Polled throughout the search; besides returning the flag, it notifies stopConfigMutex when
     * the flag is set, which ends safeStop's wait. The return reads the flag after leaving the
     * monitor.
     */
    private boolean askedToBeStopped()
    {
    	synchronized (stopConfigMutex) 
        {
    		if (askedToBeStopped)
            {
    			stopConfigMutex.notifyAll();    			
            }
    	}
    	
    	return askedToBeStopped;
    }
    
	public static String getManufacturer()
	{
		return manufacturer;
	}
	
	public static String getModel()
	{
		return model;
	}
	
	/**
	 * Called by the reader helper on its thread when a command answers. Action codes 3, 4 and 5
	 * copy the reply into commandResult, set bReturnedCommand and wake the worker waiting on the
	 * matching monitor; any other code is only logged. The flag and data are set before notifyAll,
	 * so the worker reads them once it wakes.
	 */
	@Override
	public void onReceiveMsgCommandResult(int nActionCode, byte[] pData) 
	{
		Log.d("***~~~***", "Auto Config => onReceiveMsgCommandResult");   
		 
		// 4: get setting
		if(4 == nActionCode)
		{
			bReturnedCommand = true;		
			// A new array is filled from pData, so later changes to the caller's array do not
			// reach commandResult.
			commandResult = new byte[pData.length];
			System.arraycopy(pData, 0, commandResult, 0, pData.length);  			
			if (sendCmdGetSettingMutex != null)
			{
         	    synchronized (sendCmdGetSettingMutex) 
        	    { 
         	    	Log.d("***~~~***", "Auto Config => sendCmdGetSettingMutex.notifyAll, command okay"); 
         	    	sendCmdGetSettingMutex.notifyAll();
	    		}
         	}
		}
		// 3: get power-up string
		else if(3 == nActionCode)
		{
			bReturnedCommand = true;		
			commandResult = new byte[pData.length];
			System.arraycopy(pData, 0, commandResult, 0, pData.length);   			
			if (sendCmdGetPowerStringMutex != null)
			{
         	    synchronized (sendCmdGetPowerStringMutex) 
        	    { 
         	    	Log.d("***~~~***", "Auto Config => sendCmdGetPowerStringMutex.notifyAll, command okay"); 
         	    	sendCmdGetPowerStringMutex.notifyAll();
	    		}
         	}
		}
		// 5: set baud rate
		else if (5 == nActionCode)
		{			  
			bReturnedCommand = true;		
			commandResult = new byte[pData.length];
			System.arraycopy(pData, 0, commandResult, 0, pData.length);  			
			if (sendCmdSetBaudrateMutex != null)
			{
         	    synchronized (sendCmdSetBaudrateMutex) 
        	    { 
         	    	Log.d("***~~~***", "Auto Config => sendCmdSetBaudrateMutex.notifyAll, command okay"); 
         	    	sendCmdSetBaudrateMutex.notifyAll();
	    		}
         	}
		}
	}

	@Override
	public void onReceiveMsgTimeout(int nWaitCommand, String strMessage) 
	{
		// Cleared for any code, then codes 3, 4 and 5 wake the matching waiter so the worker sees
		// no reply: a plain timed wait ends early, while a mutexWaitProcess wait only loses its
		// current second.
		bReturnedCommand = false;
		
		// 4: get setting
		if(4 == nWaitCommand)
		{
			if (sendCmdGetSettingMutex != null)
			{
         	    synchronized (sendCmdGetSettingMutex) 
        	    { 
         	    	Log.d("***~~~***", "Auto Config => sendCmdGetSettingMutex.notifyAll, timeout");          	    	
         	    	sendCmdGetSettingMutex.notifyAll();	    		
         	    }
         	}
		}
		// 3: get power-up string
		else if(3 == nWaitCommand)
		{
			if (sendCmdGetPowerStringMutex != null)
			{
         	    synchronized (sendCmdGetPowerStringMutex) 
        	    { 
         	    	Log.d("***~~~***", "Auto Config => sendCmdGetPowerStringMutex.notifyAll, timeout"); 
         	    	sendCmdGetPowerStringMutex.notifyAll();
         	    }
         	}
		}
		// 5: set baud rate
		else if (5 == nWaitCommand)
		{			  
			if (sendCmdSetBaudrateMutex != null)
			{
         	     synchronized (sendCmdSetBaudrateMutex) 
        	     { 
         	    	 Log.d("***~~~***", "Auto Config => sendCmdSetBaudrateMutex.notifyAll, timeout"); 
         	    	 sendCmdSetBaudrateMutex.notifyAll();
         	     }
         	}
		}
	}
	
    public static String getVersion() 
    {
        return AutoConfig.VERSION_NUMBER;
    }	
}
