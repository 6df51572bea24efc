/*
 * Runs as a started service that sends a queued byte job to a bonded Bluetooth printer over an
 * RFCOMM socket and reports the outcome by local broadcast. A SpoolBytes command stores the bytes
 * in the helper singleton along with the address, then posts a message whose handler, on a
 * background thread, checks the adapter and calls QueryConnect. checkForPrinter finds the bonded
 * device, ConnectToRemoteDevice opens the socket, sendData writes the bytes in chunks, and a
 * worker thread from beginListenForData waits for a reply before closeBT closes everything and
 * stops the service. The socket and streams are static and shared with that worker.
 */
package com.elveRel.Print;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

// class to Print a RemoteDevice
public class BluetoothSpoolerNew extends Service {


	/**
	 * Key of the secure system setting that UseMainUItoControlBlueTooth reads the adapter address
	 * from when currentOSAPI is above 22.
	 */
	private static final String SECURE_SETTINGS_BLUETOOTH_ADDRESS = "bluetooth_address";
    /**
     * Set in onCreate and again on each SpoolBytes command; used for broadcasts, for starting the
     * enable-request activity and for reading settings, so it must be assigned before any of those
     * run.
     */
    private Context ctx;

	  /**
	   * Cached adapter-on flag: refreshed from isEnabled in handleMessage, set true on STATE_ON or
	   * by EnableBlueTooth, cleared on STATE_OFF; QueryConnect branches on it.
	   */
	  protected boolean BlueToothState = false;
	  
	  protected BluetoothAdapter AppBlueTooth = BluetoothAdapter.getDefaultAdapter();
	  /**
	   * Codes for UseMainUItoControlBlueTooth: 1 starts the enable-request activity, 0 disables
	   * the adapter.
	   */
	  protected final int EnableBlueTooth = 1;
	  protected final int DisableBlueTooth = 0;
	  /**
	   * Static, so one socket and its two streams are shared across instances and read by the
	   * worker thread; openBT replaces them and closeBT closes them.
	   */
	  protected static BluetoothSocket AppBlueToothSocket;
	  protected static OutputStream AppBlueToothOutputStream;
	  protected static InputStream AppBlueToothInputStream;
	  /**
	   * Assigned in EnableBlueTooth from isEnabled at the moment of that call.
	   */
	  protected boolean bluetoothOrginalstate = false;
	  /**
	   * Retry limit for ConnectToRemoteDevice: a failed first attempt (count 1) retries once, and
	   * a second failure (count 2) gives up, so each job gets at most two connects.
	   */
	  protected final int maxReconencts = 1;
	  protected int Reconenctnum = 0;
	  /**
	   * Default for currentOSAPI when the SpoolBytes intent carries no CURRENTOSAPI extra.
	   */
	  final int minOSAPI = 14;// Build.VERSION_CODES.ICE_CREAM_SANDWICH
	  int currentOSAPI = minOSAPI;
	  
	  /**
	   * Printer address to connect to, replaced from the ADDRESS extra of each SpoolBytes command.
	   */
	  String DeviceAddress = "";
	  
	  /**
	   * Reacts to adapter state changes while registered through registerControl 0 or 1; an
	   * unreadable state or STATE_OFF asks the user again to turn Bluetooth on.
	   */
	  private final BroadcastReceiver BServiceStateReciver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

			    final String action = intent.getAction();

			    switch (action) {
				case BluetoothAdapter.ACTION_STATE_CHANGED:
				    // EXTRA_STATE defaults to ERROR when absent, which routes to the enable
				    // request below.
				    final int state = intent.getIntExtra(
					    BluetoothAdapter.EXTRA_STATE,
					    BluetoothAdapter.ERROR);
				    switch (state) {
				    case BluetoothAdapter.ERROR:
					UseMainUItoControlBlueTooth(EnableBlueTooth);
					break;
				    case BluetoothAdapter.STATE_ON:
					// Only records that the adapter is on; it returns without calling
					// QueryConnect.
					BlueToothState = true;
					return;
				    case BluetoothAdapter.STATE_TURNING_OFF:
					break;
				    case BluetoothAdapter.STATE_OFF:
					BlueToothState = false;
					UseMainUItoControlBlueTooth(EnableBlueTooth);
					break;
				    case BluetoothAdapter.STATE_TURNING_ON:
					return;
				    default:
					// Any other state value re-runs QueryConnect with the current cached flag and
					// stored address.
					QueryConnect(BlueToothState, DeviceAddress);
					return;
				    }

				    break;
				case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
				    break;
				default:
				    break;
			    }

			}

		    };
		    
		    /**
		     * Requires ctx, which is assigned when the service is created. On API 22
		     * and lower the address comes from the adapter; otherwise it is read from the secure
		     * setting. A missing address is reported, but the enable request below still runs.
		     */
		    private void UseMainUItoControlBlueTooth(final int onOff) {
				String btAddress = "";
				if(currentOSAPI <= 22) {
					btAddress = AppBlueTooth.getAddress();
				} else {
					btAddress = Settings.Secure.getString(ctx.getContentResolver(), SECURE_SETTINGS_BLUETOOTH_ADDRESS);
				}
				if(btAddress == null || btAddress.length() < 1) {
					sendEnd("No Bluetooth Adapter");
				}
	
				//go back to app if something changes
				registerControl(1);
		    	
		    	switch (onOff) {
		    	case 0:
		    		AppBlueTooth.disable();
		    		break;
		    	case 1:
		    		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
		    		// service context rather than from an activity.
		    		Intent enableBtIntent = new Intent(
		    				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    		enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		    		ctx.startActivity(enableBtIntent);
		    		break;
		    	default:
		    		break;
		    	}
		    	
		    	
			}

			/**
			 * Chooses the next step from the cached adapter flag: adapter off with a connect
			 * request goes to EnableBlueTooth, adapter on goes to checkForPrinter with the
			 * address, and a false request flag ends the job with an error broadcast.
			 * handleMessage always passes true, so the error branch is reached only from the state
			 * receiver while the flag is false.
			 */
			private void QueryConnect(boolean QueryConnectStat,
				String RemoteDeviceAddress) {
			
			    if (!BlueToothState && QueryConnectStat) {
				// EnableBlueTooth either requests enabling or just sets the flag; it does not go
				// on to checkForPrinter itself.
				EnableBlueTooth();
			    } else if (BlueToothState && QueryConnectStat) {// connect to the chosen printer
				checkForPrinter(RemoteDeviceAddress);

			    }
			    else {
		    		sendEnd("Can't turn on BlueTooth");
			    }
			}
			
			private void EnableBlueTooth() {
				// The assignment saves the adapter state before branching: a disabled adapter
				// triggers the enable request, an enabled one only sets the cached flag.
				if (!(bluetoothOrginalstate = AppBlueTooth.isEnabled())) {
					UseMainUItoControlBlueTooth(EnableBlueTooth);
			    } else {
			    	BlueToothState = true;
			    }
			}

	
	/**
	 * Collects devices found during discovery while registered through registerControl 0 or 2 and,
	 * when discovery finishes, hands one of them to RemoteDeviceBond.
	 */
	private final BroadcastReceiver BServiceDiscoveryReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

		    final String action = intent.getAction();

		    switch (action) {
			case BluetoothAdapter.ACTION_DISCOVERY_STARTED:

			    break;
			// When discovery finishes, no devices does nothing, exactly one passes index 0, and
			// two or more pass index 1, so with three found devices the second one found is used.
			case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
			    // when Discovery is done, pick one of the
			    // discovered devices
			    if (PotentialDiscovredDevices.isEmpty()) {
	
			    } else if (PotentialDiscovredDevices.size() == 1) {
	
				RemoteDeviceBond(PotentialDiscovredDevices
					.get(0));
			    } else {
	
				RemoteDeviceBond(PotentialDiscovredDevices
					.get(1));
			    }
			    // Unregisters this receiver and starts a fresh device list, so each discovery
			    // round begins empty.
			    registerControl(98);
			    break;
			case BluetoothDevice.ACTION_FOUND:
			    // add to the list of devices to try.
			    // should just be one if there's only
			    // one printer.
			    BluetoothDevice remoteDevice = intent
				    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	
			    // Every found device is appended with no duplicate check.
			    PotentialDiscovredDevices.add(remoteDevice);
			    break;
			default:
			    break;
		    }
	
		}
	    };
	    /**
	     * Only logs the device; no bonding or connecting happens here.
	     */
	    private void RemoteDeviceBond(
	    		BluetoothDevice RemoteDevice) {    
		Log.d("RemoteDeviceCon", "Remote Device is:"+ RemoteDevice.toString());
	    }



	    /**
	     * The device the current streams belong to, set after a successful connect.
	     */
	    BluetoothDevice bluetoothDevice;

	    /**
	     * Filled by ACTION_FOUND; replaced by a new empty list in registerControl cases 0, 2, 98
	     * and the default case.
	     */
	    List<BluetoothDevice> PotentialDiscovredDevices = new ArrayList<BluetoothDevice>();
	    /**
	     * Counts this attempt, then opens the socket, takes both streams and starts sending via
	     * RemoteDeviceConnected. An exception retries recursively while the count is within
	     * maxReconencts; after that the error is broadcast, the socket is closed and
	     * releaseAfterFailure stops the service. The count is reset only by a new SpoolBytes
	     * command.
	     */
	    private void ConnectToRemoteDevice(BluetoothDevice RemoteDevice) {
			Reconenctnum++;
		 try {
			 openBT(RemoteDevice);// connect to the socket of the remote device.
			 AppBlueToothInputStream = AppBlueToothSocket.getInputStream();// get the input stream
			 AppBlueToothOutputStream = AppBlueToothSocket.getOutputStream();
			 bluetoothDevice = RemoteDevice;
		 RemoteDeviceConnected();
	    	} 
	    	catch (final Exception e) {
					if(Reconenctnum <= maxReconencts) {
						ConnectToRemoteDevice(RemoteDevice);
					} 
					else {
			    		sendEnd(e.getLocalizedMessage());
						if (AppBlueToothSocket != null) {
							try {
								AppBlueToothSocket.close();
							} catch (IOException closeError) {
							}
						}
						releaseAfterFailure();
						
					}
		} 
	    }
	    
	    /**
	     * Broadcasts PRINTERCLOSEDPORT locally to report the end of a job. A null or empty message
	     * sends it with no extras; a non-empty one adds ERROR true and MESSAGE, swaps two known
	     * socket failure texts for a user-facing hint and clears the helper's bytes. Any exception
	     * is swallowed so a failure while reporting does not reach the caller.
	     */
	    private void sendEnd(String message) {
	    	try {
	    		Intent i = new Intent("PRINTERCLOSEDPORT");
	    		if(message != null) {
	    			if(message.length() > 0 ) {
		    			i.putExtra("ERROR", true);
		    			// Matched case-insensitively against the whole exception text, so longer
		    			// or reworded texts pass through unchanged.
		    			if(message.equalsIgnoreCase("Service discovery failed") || message.equalsIgnoreCase("Read failed, socket might closed or timeout, read ret: -1") ) {
		    				message = "Printer is asleep or off or has disconnected.\n Check power and try again.";
		    			}
		    			i.putExtra("MESSAGE", message);
		    			helper.getInstance().clearBytes();
	    			}
		    		
		    		
	    		}
	    		LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);

	    	}
	    	catch(Exception e) {
	    		
	    	}
	    }
	    
	  /**
	   * Tells listeners the job is being sent, then writes the bytes and starts the reply
	   * listener. The two try blocks are separate so a failed status broadcast does not stop the
	   * send; sendData returns true on every path, so beginListenForData always follows it.
	   */
	  private void RemoteDeviceConnected() {
		try {
		    Intent i = new Intent("PRINTERCHANGEMESSAGE");
		    i.putExtra("CHANGEMESSAGE", true);
		    i.putExtra("NEWMESSAGE", "Sending Report to Printer...");
		    LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
	
		}
		catch(Exception e) {
		}
			try {
				if (sendData()) {
					beginListenForData();
				}
			} catch (Exception e) {
	    		sendEnd(e.getLocalizedMessage());
			}
	    };
	    
	    /**
	     * Looks for the address among bonded devices only, comparing MAC strings
	     * case-insensitively, and connects to the first match. No match, including an empty bonded
	     * set, broadcasts an error and releases the service; discovery is not started here.
	     */
	    private void checkForPrinter(String Address) {
			boolean PrinterExisits = false;
			Set<BluetoothDevice> pairedDevices = AppBlueTooth
				.getBondedDevices();
			if (pairedDevices.size() > 0) {
			    for (BluetoothDevice device : pairedDevices) {
	
				String deviceHardwareAddress = device.getAddress(); // MAC address
				if (deviceHardwareAddress.equalsIgnoreCase(Address)) {
				    PrinterExisits = true;
				    ConnectToRemoteDevice(device);
				    break;
				}
			    }
			}
	
			if (PrinterExisits == false) {
				sendEnd("Selected Printer is either off or no longer connected to this device");
				releaseAfterFailure();
			}
	
	    }
	    
	    /**
	     * Clears the helper's queued bytes and wait lock, unregisters both receivers (100 falls to
	     * the default case of registerControl) and stops the service.
	     */
	    private void releaseAfterFailure() {
	    	helper.getInstance().clearBytes();
	    	helper.getInstance().clearWaitLock();
	    	registerControl(100);
	    	stopSelf();
	    }

	    /**
	     * Prepares a fresh connection: cancels any discovery, stops a running reply listener and
	     * waits for it to exit, closes the previous socket, then creates an RFCOMM socket for the
	     * UUID below and connects, blocking until it succeeds or throws IOException.
	     */
	    void openBT(BluetoothDevice RemoteDevice) throws IOException {
		// Standard SerialPortService ID
		UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

		AppBlueTooth.cancelDiscovery();
		// The worker reads the static input stream, so it is stopped and joined before the socket
		// and streams are replaced.
		if (workerThread != null && workerThread.isAlive()) {
			stopWorker = true;
			workerThread.interrupt();
			try {
				workerThread.join();
			} catch (InterruptedException e) {
			}
		}
		if (AppBlueToothSocket != null) {
			try {
				AppBlueToothSocket.close();
			} catch (IOException e) {
			}
		}
		AppBlueToothSocket = RemoteDevice
			.createRfcommSocketToServiceRecord(uuid);
		AppBlueToothSocket.connect();
	    }
    
	/**
	 * Chunk size in bytes for the write loop below API 23, where the socket's own packet size is
	 * not queried.
	 */
	final int maxbytes = 672;
	
	

		/**
		 * Writes the helper's SendBytes to the output stream in chunks. Bytes already waiting on
		 * the input stream are drained first so the reply listener only sees data arriving after
		 * this job. From API 23 each chunk is the socket's max transmit packet size, or 28 if it
		 * reports 0; earlier it is maxbytes. Errors are broadcast via sendEnd and true is returned
		 * regardless.
		 */
		boolean sendData()
	{
		try	
		{
			int returnFlush =  AppBlueToothInputStream.available();
			byte[] packetBytes;
			if(returnFlush > 0) {
				//flush any residual data from inputStream (if there is any) that is in the way.
				packetBytes     = new byte[returnFlush];
				AppBlueToothInputStream.read(packetBytes, 0, returnFlush);
			}
			boolean endPosition = false;
			int SendPosition = 0;
		
			
			AppBlueToothOutputStream.flush();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int maxPacketSize;
				
				while(endPosition == false) {
					maxPacketSize = AppBlueToothSocket.getMaxTransmitPacketSize();
					if(maxPacketSize == 0)  {
						maxPacketSize = 28;
					}
					// Last chunk shrinks to the remainder: with 100 bytes and 28-byte packets,
					// writes start at 0, 28 and 56 (28 each), and at 84 the remaining 16 are
					// written, ending the loop.
					if(SendPosition + maxPacketSize >= helper.getInstance().SendBytes.size()) {
						maxPacketSize =  helper.getInstance().SendBytes.size() - SendPosition;
						AppBlueToothOutputStream.write(helper.getInstance().getSendByte(SendPosition,maxPacketSize));
						endPosition = true;
					}
					if(endPosition == false) {
						AppBlueToothOutputStream.write(helper.getInstance().getSendByte(SendPosition,maxPacketSize));
						
					}
					SendPosition += maxPacketSize; //stretch end of data packet marker, data packet size
				
				}
			} else {
			
			while(endPosition  == false) {
				int maxPacketSize = maxbytes ;
			
				// Same rule with 672-byte chunks: 1500 bytes write at 0 and 672, then 156 at 1344.
				// An exact multiple such as 1344 sends its final full chunk here, and an empty job
				// asks for a zero-length chunk at 0.
				if(SendPosition + maxPacketSize >= helper.getInstance().SendBytes.size()) {
					maxPacketSize = helper.getInstance().SendBytes.size() - SendPosition ;
					
					AppBlueToothOutputStream.write(helper.getInstance().getSendByte(SendPosition,maxPacketSize));
					
					endPosition = true;
				}
				
				// bucket of bytes is full, send it
				if(endPosition == false) {
					AppBlueToothOutputStream.write(helper.getInstance().getSendByte(SendPosition,maxPacketSize));
					SendPosition += maxPacketSize;
				}
			}
			
			}
		}
		catch (Exception e)
		{
    		sendEnd(e.getLocalizedMessage());
		}
		return true;
	}
	
	
	
	

	/**
	 * Ends a job from the worker thread: closes streams and socket if still connected, clears the
	 * helper's bytes and wait lock, unregisters both receivers, broadcasts a plain
	 * PRINTERCLOSEDPORT and stops the service. registerControl returns true on every path, so
	 * stopSelf runs here.
	 */
	void closeBT() throws IOException {
		
		if(AppBlueToothSocket.isConnected())  {
			AppBlueToothInputStream.close();
			AppBlueToothOutputStream.close();
			AppBlueToothSocket.close();	
		}
		helper.getInstance().clearBytes();
		helper.getInstance().clearWaitLock();
		
		if(registerControl(100)) {
			// Tell the user we stopped.
			 sendEnd("");
	    	 stopSelf();	
		}
		else {
    		sendEnd("");		}
		
		
		
	}
	
	/**
	 * Handler bound to the background HandlerThread made in onCreate, so the connect and send work
	 * in handleMessage stays off the main thread.
	 */
	protected ServiceHandler mServiceHandler;
	  protected Looper mServiceLooper;
	  @Override
	  public void onCreate() {

	    // Background-priority thread whose looper serves mServiceHandler; onDestroy quits it.
	    HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
	    thread.start();

	    // Get the HandlerThread's Looper and use it for our Handler 
	    mServiceLooper = thread.getLooper();
	    mServiceHandler = new ServiceHandler(mServiceLooper);
	    ctx = this;
	  }
	  
	private final class ServiceHandler extends Handler {
		private ServiceHandler(Looper looper) {
	      super(looper);
	    }
		/**
		 * Refreshes the cached adapter flag from the adapter itself, then starts the job. Messages
		 * are handled one at a time, but a following job can begin while the previous reply
		 * listener still runs, which openBT handles by stopping it.
		 */
		@Override
	    public void handleMessage(Message msg) {
	    	BlueToothState = AppBlueTooth.isEnabled();
	    	QueryConnect(true,DeviceAddress);
	    }

	  }
	
	/**
	 * Registers or unregisters the two receivers by code: 0 both with one combined filter, 1 the
	 * state receiver, 2 the discovery receiver, 98 unregisters discovery, 99 unregisters state,
	 * and any other value (100 is used) unregisters both. Each registration unregisters first so
	 * re-registering does not add a second registration, and cases touching discovery start a new
	 * device list. Returns true on every path.
	 */
	public boolean registerControl(int selectStat) {
		IntentFilter PrinterFilter = null;
		switch (selectStat) {
		case 0:
			PrinterFilter = new IntentFilter();
			safeUnregistercontrol(BServiceDiscoveryReciver);
			safeUnregistercontrol(BServiceStateReciver);
			
			PrinterFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			PrinterFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			PrinterFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			PrinterFilter.addAction(BluetoothDevice.ACTION_FOUND);
			
			registerReceiver(BServiceStateReciver,PrinterFilter);
			registerReceiver(BServiceDiscoveryReciver, PrinterFilter);    
			 PotentialDiscovredDevices = new ArrayList<BluetoothDevice>();
			break;
		case 1:
			safeUnregistercontrol(BServiceStateReciver);
			PrinterFilter = new IntentFilter();
			PrinterFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			PrinterFilter.addAction(BluetoothAdapter.EXTRA_STATE);
			registerReceiver(BServiceStateReciver, PrinterFilter);
			break;
		case 2:
			safeUnregistercontrol(BServiceDiscoveryReciver);
			PrinterFilter = new IntentFilter();
			PrinterFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			PrinterFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			PrinterFilter.addAction(BluetoothDevice.ACTION_FOUND);
			registerReceiver(BServiceDiscoveryReciver, PrinterFilter);
			 PotentialDiscovredDevices = new ArrayList<BluetoothDevice>();
			break;
		case 98:
			safeUnregistercontrol(BServiceDiscoveryReciver);
			PotentialDiscovredDevices = new ArrayList<BluetoothDevice>();
			break;
		case 99:
			safeUnregistercontrol(BServiceStateReciver);
			break;
		default:
			safeUnregistercontrol(BServiceDiscoveryReciver);
			PotentialDiscovredDevices = new ArrayList<BluetoothDevice>();
			safeUnregistercontrol(BServiceStateReciver);
			break;
		}


		return true;
	}
	
	
	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
	 * swallowing it lets callers unregister unconditionally.
	 */
	public void safeUnregistercontrol(BroadcastReceiver bReceiver) {
		try {
			unregisterReceiver(bReceiver);
		}
		catch(Exception e) {
			
		}
	}

	/**
	 * Started-only service; returning null means clients cannot bind to it.
	 */
	@Override
	  public IBinder onBind(Intent intent) {
	    return null;
	  }
	  
	@Override
	public void onDestroy() {
		// Unregisters both receivers before the looper thread is stopped.
		registerControl(100);
		mServiceLooper.quit();
	   }
	
	@SuppressWarnings("unused")
	protected boolean printerTakesAll = false;
	/**
	 * Intent extra key and action names that callers use with onStartCommand.
	 */
	public static final String EXTRA_BYTES = "Bytes";
	public static final String ACTION_SHUTDOWN = "Shutdown";
	public static final String ACTION_SPOOLBYTES = "SpoolBytes";

	public static final String ACTION_ENDPRINT = "EndPrint";

	
	@SuppressWarnings("unused")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // A restart after the process was killed brings no intent, and no job with it.
	    if (intent == null) return START_STICKY;
	    // Only SpoolBytes posts a message that runs QueryConnect.
	    Message msg = mServiceHandler.obtainMessage();
	    msg.arg1 = startId;
	    // Get extra data included in the Intent
	    String Action = intent.getAction();
	  // Shutdown and EndPrint only broadcast a plain PRINTERCLOSEDPORT; neither stops the service
	  // nor closes the socket.
	  if (Action.equalsIgnoreCase(ACTION_SHUTDOWN)) {
		  sendEnd("");
		  
	  } else if(Action.equalsIgnoreCase(ACTION_SPOOLBYTES)) {
	    	ctx = this;
	    	// The wake lock is taken through the helper; closeBT and releaseAfterFailure call its
	    	// clearWaitLock.
	    	PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
	    	helper.getInstance().getWakeLock(pm);
	    	// Each job gets a fresh retry budget for ConnectToRemoteDevice.
	    	Reconenctnum = 0;
	    	helper.getInstance().addBytes(intent.getByteArrayExtra(EXTRA_BYTES));
	    	// Decides how UseMainUItoControlBlueTooth reads the adapter address; defaults to
	    	// minOSAPI, 14.
	    	this.currentOSAPI = intent.getIntExtra("CURRENTOSAPI", minOSAPI);
	    	DeviceAddress = intent.getStringExtra("ADDRESS");
	    	printerTakesAll = ((intent.getStringExtra("ADDRESS").equalsIgnoreCase("DataMax MF4te")) || (intent.getStringExtra("ADDRESS").equalsIgnoreCase("Zebra RW420"))) ? false : true;
	
	    } else if(Action.equalsIgnoreCase(ACTION_ENDPRINT)) {
			try {
				sendEnd("");
			}
			catch(Exception e) {
				
			}
			
		}
	    // For each SpoolBytes request, send a message to start a job and deliver the
	    // start ID so we know which request we're stopping when we finish the job
	    if (Action.equalsIgnoreCase(ACTION_SPOOLBYTES)) {
	    	// Queued on the service handler so QueryConnect runs on the background thread in
	    	// arrival order.
	    	mServiceHandler.sendMessage(msg);
	    }

	    // If we get killed, after returning from here, restart
	    return START_STICKY;
	  }
	/**
	 * With 500 ms per wait, 20 waits bound the reply wait to about 10 seconds before closeBT.
	 */
	final int MaxWaits = 20;
	int waitied = 0; // number of waits done so far for this job's reply

	/**
	 * Starts the reply listener after a send. Each pass polls available(): any bytes count as the
	 * printer's reply, are read and discarded, and close the connection; no bytes sleeps 500 ms
	 * through AutoRetry; after MaxWaits empty polls, or on an exception, it closes anyway.
	 * stopWorker also lets openBT end a listener left from an earlier job.
	 */
	void beginListenForData()   {
		// Both are reset per job so a new listener gets the full wait budget.
		this.stopWorker = false;
		waitied = 0;
		
		 SleeperThread = new Thread(new Runnable()
		{
			public void run()
			{

			}
		});

	    workerThread = new Thread(new Runnable()
		{
			public void run()
			{                
			   while(!Thread.currentThread().isInterrupted() && !stopWorker)
			   {
			        try 
			        {
			            int bytesAvailable = AppBlueToothInputStream.available();                        
			            if(bytesAvailable > 0 )
								    {
		                	// Set before closeBT so the loop ends after this pass and the catch
		                	// below does not close a second time.
		                	stopWorker = true;
			                byte[] packetBytes = new byte[bytesAvailable];
			                AppBlueToothInputStream.read(packetBytes, 0, bytesAvailable);
			                AppBlueToothOutputStream.flush();
				 			closeBT();
			           }
			            else if(waitied < MaxWaits) {//we don't want to hang forever if there is a problem.
			            	AutoRetry();
			            		
			            	}
			            else {
		                stopWorker = true;
				 			closeBT();
			            }
			        }
			        catch (Exception ex)
			        {
			        	// An exception after stopWorker is set, whether from closeBT above or
			        	// after openBT asked the loop to stop, skips closing here.
			        	if (!stopWorker) {
			        		stopWorker = true;
			        		try {
			        			closeBT();
			        		} catch (Exception closeError) {
			        		}
			        	}
				    }
				}
			}
		});

	    workerThread.start();
	}
	/**
	 * Loop guard for the worker: cleared by beginListenForData, set by the worker when it closes
	 * and by openBT to end a previous listener.
	 */
	boolean stopWorker = false;
	Thread workerThread;
	
	final long waitTime = 500 ;// milliseconds
	Thread SleeperThread;

	/**
	 * Sleeps one waitTime and counts it; an interrupt from openBT lands in the catch, is logged
	 * and not counted, and since sleep clears the interrupted status the loop then exits through
	 * stopWorker.
	 */
	void AutoRetry()   {
		try {
			Thread.sleep(waitTime);
			waitied += 1;
		}
			catch(Throwable ex)
			{
				Log.d("WaitFailed", ex.toString());
			}
	}
}
