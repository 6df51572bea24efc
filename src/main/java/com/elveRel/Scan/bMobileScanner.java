/*
 * Gathers barcode data from several sources and republishes each scan as a JSON-encoded
 * bMobilescanResult in a local broadcast. The sources are a socket scanner engine, Motorola and
 * Symbol DataWedge, CipherLab intents and an EvroVan device. registerScannerReceiver registers one
 * shared receiver for most sources and a second receiver that collects EvroVan fragments until a
 * line ending. It also asks both DataWedge variants to switch profile and tries to connect a
 * paired EvroVan scanner. Every result goes through doScannedData and sendresultBroadCast, which
 * needs the static Application set by setupScanner or reinitScanner.
 */
package com.elveRel.Scan;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elveRel.Scan.DataWedge.DataWedgeScannerServiceReceiver;
import com.elveRel.Scan.SocketScanner.ScannerEngine;
import com.cipherlab.barcode.ReaderManager;
import com.evrovan.OnConnectedListener;
import com.evrovan.OnDisconnectListener;
import com.evrovan.bluetooth.BluetoothConnect;
import com.evrovan.bluetooth.BluetoothSettings;
import com.google.gson.Gson;

import java.util.Iterator;
import java.util.Set;

/**
 * This class is meant to be the class that will handle barcode scanner feedback for all of bMobile's devices.  
 * It will automatically receive and process feedback from the scanner, format the return object in a 
 * universally standard return format and return the object in a local broadcast intent for further
 * processing. 
 */
public class bMobileScanner {
	//General scanner variables
    private ReadBroadcast   mReadBroadcast;
    /**
     * Context saved by setupEvrovan; it is used to bind the Bluetooth service and to assign the
     * matched device.
     */
    private Context EvroVanContext;
    /**
     * True while no connection is being set up. The device search in setupEvrovan stops once it is
     * false; the connect thread and the unregister methods set it back to true.
     */
    private boolean notconnecting = true;
    private final int MAXRETRIES = 10;
    /**
     * Counts connectEvroVan attempts against MAXRETRIES; it is reset to 0 whenever a matching
     * device is found.
     */
    private int retrynumber = 0;
    
    /**
     * Collects ReadBroadcast fragments. It is cleared at registration and after each result is
     * sent.
     */
    String upcData = "";
    
    /**
     * Context used by unregisterScanner. It is set by initScanner, and by registerScannerReceiver
     * only when it is already set.
     */
    private Context lastContext;
    
    /**
     * Static, so it is shared by every instance; without it sendresultBroadCast only logs.
     */
    private static Application app;

    /**
     * One receiver serves all sources and chooses its handling from the intent action. Every
     * branch ends by broadcasting a result.
     */
    private final BroadcastReceiver _newItemsReceiver = new BroadcastReceiver() {
	    @Override
        public void onReceive(Context context, Intent intent) {
    		// check what action received
    		if (intent.getAction().equalsIgnoreCase(ScannerEngine.NOTIFY_ERROR_MESSAGE)) {
	        	bMobilescanResult result = new bMobilescanResult();
	            String error = intent.getStringExtra(ScannerEngine.EXTRA_ERROR_MESSAGE);
	            // Errors ending in -27 or -47 still produce a broadcast, but with an empty
	            // failureRetString. All error results keep Scansuccessful false.
	            if ((!error.endsWith("-27"))&&(!error.endsWith("-47"))) {
	            	result.failureRetString = error;
	            }
	            sendresultBroadCast(result);
            }
            else if (intent.getAction().equalsIgnoreCase(ScannerEngine.NOTIFY_DECODED_DATA)) {
	            //get scanner data from received message or from repeated message
	            char[] barcodeTxt = intent.getCharArrayExtra(ScannerEngine.EXTRA_DECODEDDATA);
	            // Only this source is trimmed; the others are passed to doScannedData as received.
	            String barcodeStr = new String(barcodeTxt).trim();
	            bMobilescanResult result = doScannedData(barcodeStr);
	            sendresultBroadCast(result);
	        }
	        else if (intent.getAction().equalsIgnoreCase(bMobileScanConstants.DataWedgeReceive)) {
	        	//  Received a barcode scan
	        	String ScannedData = intent.getStringExtra(bMobileScanConstants.DataWedgeData);
	        	bMobilescanResult result = doScannedData(ScannedData);
	            sendresultBroadCast(result);
	        }
	        else if (intent.getAction().equalsIgnoreCase(bMobileScanConstants.SymbolDataWedgeReceive)) {
	        	//  Received a barcode scan
	        	String ScannedData = intent.getStringExtra(bMobileScanConstants.SymbolDataWedgeData);
	        	bMobilescanResult result = doScannedData(ScannedData);
	            sendresultBroadCast(result);
	        }
	        else if (intent.getAction().equals(bMobileScanConstants.CipherLabsIntent)) {
	        	String ScannedData = intent.getStringExtra(bMobileScanConstants.CipherLabsData);
	        	bMobilescanResult result = doScannedData(ScannedData);
	            sendresultBroadCast(result);
	        }
	        // check what action received
    		if (intent.getAction().equals("evrovan.intent.action.usb.data")) {
	        	String ScannedData = intent.getStringExtra("GetData");
	        	bMobilescanResult result = doScannedData(ScannedData);
	            sendresultBroadCast(result);
	        }
	    }
	};
	
	/**
	 * Order: check for DataWedge, stop any running engine (failures ignored), store the
	 * Application, create the engine, and raise its view count to 1 if it is below that.
	 */
	public void setupScanner(String applicationTitle, Context context, Application applicat) {
		// clear out possible running service
		DataWedgeScannerServiceReceiver dataWedge = new DataWedgeScannerServiceReceiver(context);
	    dataWedge.checkForDataWedge();
		// Shutdown scanner if there is one running
		try {killScanner();} catch (Exception e) {}
		app = applicat;
		ScannerEngine.CreateInstance(applicat, applicationTitle);
		if ((ScannerEngine.getApplicationInstance() != null) && (ScannerEngine.getApplicationInstance().getViewCount() < 1))
			ScannerEngine.getApplicationInstance().increaseViewCount();
	}
	
	/**
	 * There is no null check here; setupScanner wraps this call in a try.
	 */
	public void killScanner() {
		ScannerEngine.getApplicationInstance().Kill();
	}
	
	/**
	 * Lowers the view count to 2 (for example 5 becomes 2), then stops and recreates the engine,
	 * raising its count to 1 if needed.
	 */
	public void reinitScanner(String applicationTitle,Application applic) {
		while (ScannerEngine.getApplicationInstance().getViewCount() > 2) {
			ScannerEngine.getApplicationInstance().decreaseViewCount();
		}
		app = applic;
		ScannerEngine.getApplicationInstance().Kill();
		ScannerEngine.CreateInstance(app, applicationTitle);
		if ((ScannerEngine.getApplicationInstance() != null) && (ScannerEngine.getApplicationInstance().getViewCount() < 1))
			ScannerEngine.getApplicationInstance().increaseViewCount();
		
	}
	
	/**
	 * Unregisters through lastContext, so it acts on the context last recorded there.
	 */
	public void scannerDone() {
		unregisterScanner();
	}
	
	public void initScanner(Context context) {
		initScanner(true,context);
		return;
	}

	public void initScanner(boolean onlyone,Context context) {
		initScanner(onlyone,context,false);
		return;
	}
	
	/**
	 * Only records the context in lastContext, the context that scannerDone later unregisters
	 * from.
	 */
	public void initScanner(boolean startDT, Context context, boolean firstime) {
		lastContext = context;

		return;
	}

	/**
	 * The result is serialized with Gson. Without the static app it is dropped after a debug log.
	 */
	private void sendresultBroadCast(bMobilescanResult scanResult) {
		Gson gson = new Gson();
		String passedResult = gson.toJson(scanResult);
		Intent intentBroad = new Intent(bMobileScanConstants.IntentFilter);
		intentBroad.setAction(bMobileScanConstants.IntentAction);
		intentBroad.putExtra(bMobileScanConstants.IntentStringExtra, passedResult);
		if(app!=null)
		{
			LocalBroadcastManager.getInstance(app).sendBroadcast(intentBroad);
		}
		else
		{
			Log.d("NoBroad","No app available");
		}
		return;
	}
	
	/**
	 * Returns at once for a null context. It first removes any receivers this instance registered
	 * on the same context, so registering again does not stack them.
	 */
	public void registerScannerReceiver(Context context) {
		if (context == null) {
			return;
		}
    	//clear out possible running services  	
	    try{
	    	unregisterScannerbyContext(context);
	    }catch (Exception ex) {
	    	Log.d("UnregisterErrir", ex.getMessage());
        }
    	
	    // lastContext is replaced only when it is already set and differs. When it is null it
	    // stays null here, and that null value is what ReaderManager.InitInstance receives below.
	    if (lastContext != null)
	    		if (!lastContext.equals(context)) {
	    			lastContext = context;
	    		}
	    
         //    register receiver to receive scanner decoded data
		IntentFilter intentFilter = new IntentFilter(ScannerEngine.NOTIFY_DECODED_DATA);
        context.registerReceiver(_newItemsReceiver, intentFilter);

        //create intent filter
        IntentFilter intentFilter2 = new IntentFilter(ScannerEngine.NOTIFY_ERROR_MESSAGE);
        context.registerReceiver(_newItemsReceiver,intentFilter2);
        
        IntentFilter intentFilter3 = new IntentFilter(bMobileScanConstants.DataWedgeReceive);
        context.registerReceiver(_newItemsReceiver,intentFilter3);
        
        IntentFilter intentFilter4 = new IntentFilter(bMobileScanConstants.SymbolDataWedgeReceive);
        context.registerReceiver(_newItemsReceiver,intentFilter4);
        
        ReaderManager.InitInstance(lastContext);
        IntentFilter intentFilter5 = new IntentFilter(bMobileScanConstants.CipherLabsAPI);
        context.registerReceiver(_newItemsReceiver, intentFilter5);

        //setup general scanner data
        upcData = "";
        // A new ReadBroadcast is created on every registration. It listens to three actions but
        // acts only on usb.data.
        mReadBroadcast = new ReadBroadcast();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("evrovan.intent.action.usb.data");
        mFilter.addAction("evrovan.intent.action.usb.readdata");
        mFilter.addAction("evrovan.intent.action.usb.battery.data");
        context.registerReceiver(mReadBroadcast, mFilter);
        
        // Both DataWedge variants are asked to switch profile whatever hardware is present.
        Intent profileIntent = new Intent(bMobileScanConstants.DataWedgeIntentAPI);
        profileIntent.putExtra(bMobileScanConstants.DataWedgeIntentExtra, bMobileScanConstants.DataWedgeProfile);
        context.sendBroadcast(profileIntent);
        
        Intent symbolProfileIntent = new Intent();
        symbolProfileIntent.setAction(bMobileScanConstants.SymbolDataWedgeIntentAPI);
        symbolProfileIntent.putExtra(bMobileScanConstants.SymbolDataWedgeIntentExtra, bMobileScanConstants.SymbolDataWedgeProfile);
        context.sendBroadcast(symbolProfileIntent);
        
        if ((ScannerEngine.getApplicationInstance() != null) && (ScannerEngine.getApplicationInstance().getViewCount() < 1))
			ScannerEngine.getApplicationInstance().increaseViewCount();
        
        // Any failure while finding or connecting the Bluetooth scanner is ignored, and
        // registration still counts as done.
        try {
        	setupEvrovan(context);
        	} catch (Exception e) {//no general scan do nothing
        	}
	    return;
	}
	
	/**
	 * An exception at any step silently skips the rest. For example, if the first unregister
	 * fails, the view count and the EvroVan cleanup are not done.
	 */
	private void unregisterScanner() {
		try
		{
			lastContext.unregisterReceiver(_newItemsReceiver);
			while (ScannerEngine.getApplicationInstance().getViewCount() > 1) {
			ScannerEngine.getApplicationInstance().decreaseViewCount();
			}
			//clean up possible general scanner object
			if (mReadBroadcast != null) {
		        lastContext.unregisterReceiver(mReadBroadcast);
		        BluetoothConnect.UnBindService(lastContext);
		        notconnecting = true;
	        }
		} catch (Exception ex) {}
	    return;
	}
	
	/**
	 * Same steps as unregisterScanner but on the given context; the Bluetooth service is still
	 * unbound through lastContext.
	 */
	private void unregisterScannerbyContext(Context context) {
		try
		{
			context.unregisterReceiver(_newItemsReceiver);
			while (ScannerEngine.getApplicationInstance().getViewCount() > 1) {
				ScannerEngine.getApplicationInstance().decreaseViewCount();
			}
			//clean up possible general scanner object
			if (mReadBroadcast != null) {
		        context.unregisterReceiver(mReadBroadcast);
		        BluetoothConnect.UnBindService(lastContext);
		        notconnecting = true;
			}
		} catch (Exception ex) {}
	    return;
	}
	
	/**
	 * Runs only when the device has a Bluetooth adapter. It walks bonded devices and takes the
	 * first whose class string and address prefix match, returning right after that match whether
	 * binding worked or not.
	 */
	private void setupEvrovan(Context context) {
		BluetoothAdapter mBluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			EvroVanContext = context;
			getGScanData(context);
			String genscanClass = bMobileScanConstants.EvroVanClass.toUpperCase();
			String genscanMac = bMobileScanConstants.EvroVanMac.toUpperCase();
			Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
			if (devices.size() > 0) {
		        Iterator<BluetoothDevice> it = devices.iterator();
		        while(it.hasNext() && notconnecting) {
		            BluetoothDevice bd = it.next();
		            boolean equals = bd.getBluetoothClass().toString().toUpperCase().equals(genscanClass);
		            boolean startwith = bd.getAddress().toUpperCase().startsWith(genscanMac);
		            if(equals && startwith) {
		    			 BluetoothConnect.CurrentNotifyStyle = 1;
		    			 // Cleared before binding, so the device loop would stop here even without
		    			 // the return below.
		    			 notconnecting = false;
		                 if (BluetoothConnect.BindService(EvroVanContext)) {
		                      try {
		                           BluetoothSettings.SetScaner(EvroVanContext, bd);
		                           retrynumber = 0;
		                           connectEvroVan();
		                                } catch (Exception ex) {
		                                     ex.getMessage();
		                                }
		                            }
		                            return;
		                        }
		                    }
		            }
				}
	}
	
	/**
	 * Each attempt runs on a new thread that waits 500 ms and then calls Connect. A failed Connect
	 * starts the next attempt from that thread, giving at most MAXRETRIES attempts after a reset.
	 */
	private void connectEvroVan() {
		if (retrynumber < MAXRETRIES) {
			retrynumber ++;
			
			new Thread() {
				@Override
				 public void run() {
					 try {
			                   Thread.sleep(500);
			                    } catch (InterruptedException e) {
			                    	notconnecting = true;
			                    	e.printStackTrace();
			                     }
					 // Reset to true whether or not Connect succeeds, so a later setupEvrovan call
					 // can match a device again.
					 notconnecting = true;
			         try {
			        	 BluetoothConnect.Connect();
			         } catch (Exception ex1) {
			        	 connectEvroVan();
			        	 ex1.printStackTrace();
			         }
				}
			}.start();
		}
		
	}
	
	/**
	 * Registers listeners that do nothing, so connect and disconnect events are not acted on.
	 */
	private void getGScanData(Context context) {
		OnConnectedListener connectedListener = new OnConnectedListener() {
		// Left Blank Intentionally
        	public void Connected() {}
		};
		OnDisconnectListener disconnectListener = new OnDisconnectListener() {
			// Left Blank Intentionally
        	public void Disconnected() {}
		};
		BluetoothConnect.SetOnConnectedListener(connectedListener);
		BluetoothConnect.SetOnDisconnectListener(disconnectListener);
	}

	/**
	 * Both scan values are the raw input, unchanged, and Scansuccessful always ends up true, even
	 * for a null input; the first false is overwritten.
	 */
	public bMobilescanResult doScannedData(String Rawscan) {
		bMobilescanResult result = new bMobilescanResult();
		result.Scansuccessful = false;
        result.OriginalScanValue = Rawscan;
        result.TrimmedScanValue = Rawscan;
        result.Scansuccessful = true;
		return result;
	}

	/**
	 * Adds each fragment to upcData. A fragment that is exactly "\r" or "\n" sends the buffer, and
	 * an empty buffer sends nothing. Example: "12", "34", "\r", "\n" gives one result "1234".
	 */
	public class ReadBroadcast extends BroadcastReceiver {
    	 @Override
          public void onReceive(Context context, Intent intent) {
              // check what action received
    		     if (intent.getAction().equals("evrovan.intent.action.usb.data")) {
                  String getData = intent.getStringExtra("GetData");
                  if ((getData.equals("\r"))||(getData.equals("\n"))) {
                	  if (upcData.length() > 0) {
                		  bMobilescanResult result = doScannedData(upcData);
                		  sendresultBroadCast(result);
                		  upcData = "";
                	  }
                  }
                  else {
                	  upcData = upcData + getData;
                  }
              }
          }
   }
	
}
