/*
 * An Android screen that charges an invoice by credit card, either from typed card fields or from
 * a card swiped on a uniMag reader. Typed entries are checked for blanks and then sent as a keyed
 * SOAP sale. Swiped data arrives as raw bytes in a reader callback, is turned into hex, split into
 * encrypted tracks and a KSN, and sent as a swiped sale from a worker thread. Both paths share
 * parseJSONObject, which decides approval and stores the encrypted token and masked card on the
 * shared Invoice. Dialog changes go through one main-thread Handler, and popupDialogMsg carries
 * the text from whichever step last set it.
 */
package com.elveRel.sales;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elveRel.Data.Encrypt;
import com.elveRel.Data.JSONHandler;
import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Invoice;
import com.elveRel.sales.Data.MerchantWarehouseSoapBuilder;
import com.elveRel.sales.Data.Options;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class CreditCardProcessor extends Activity implements uniMagReaderMsg, View.OnClickListener  {
	private HeaderSetter hs;
	private double invoiceAmount;
	private EditText CCName, CCAddress, CCCCV, CCZip, CCNumber;
	private ArrayAdapter<String> expMonth, expYear;
	private Spinner month, year;
	private Invoice invc;
	/**
	 * Hex form of the last swipe's bytes, two characters per byte, set in onReceiveMsgCardData and
	 * read by doMWStuff.
	 */
	private String entireData = null;
	/**
	 * Padded track lengths counted in hex characters, not bytes, as worked out in parseCardData.
	 */
	private int t1Length = 0;
	private int t2Length = 0;
	private String track1;
	private String track2;
	private String ksnString;
	private String CardType = "Unknown Type";
	private uniMagReader myUniMagReader;	
	/**
	 * Gates startSwipeProcess and the swipe prompt. The prompt clears it; card data, timeout,
	 * connect and the dialog's cancel button set it again, and an SD card failure clears it.
	 */
	private boolean swipeReady = true;
	/**
	 * Shared text for the top dialog. It is written from reader callbacks and the worker thread
	 * and read when doShowTopDlg runs.
	 */
	private String popupDialogMsg = null;
	private Dialog dlgTopShow = null;
	private Dialog dlgSwipeTopShow = null;
	private MerchantWarehouseSoapBuilder mw;
	private MWWebComm wc;


	/**
	 * Created while the activity is built on the main thread, so every posted runnable runs there.
	 * Any message sent to it, such as the 2 sent after a swiped approval, ends the screen with
	 * RESULT_OK.
	 */
	private Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{			
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);    
			finish();
		}
	}; 
	
	private Runnable doShowTopDlg = new Runnable() 
	{
		public void run() 
		{
			showTopDialog(popupDialogMsg);
		}
	};
	
	private Runnable doHideTopDlg = new Runnable() 
	{
		public void run() 
		{
			hideTopDialog ();
		}
	}; 
	
	private Runnable doShowSwipeTopDlg = new Runnable() 
	{
		public void run() 
		{
			showSwipeTopDialog();
		}
	};
	
	private Runnable doHideSwipeTopDlg = new Runnable() 
	{
		public void run() 
		{
			hideSwipeTopDialog ();
		}
	}; 
	
	/**
	 * Posted from onCreate, so it runs on the main thread after onCreate returns. The reader is
	 * built and configured only once, but registerListen runs on each call. If setup throws, the
	 * swipe button is hidden and any reader already made is released.
	 */
	private Runnable initializeSwiper = new Runnable()
	{
		public void run()
		{
			try
			{
				if (myUniMagReader == null)
				{
					myUniMagReader = new uniMagReader(CreditCardProcessor.this, (uniMagReaderMsg)CreditCardProcessor.this);
			      myUniMagReader.setSaveLogEnable(false);
			      myUniMagReader.setXMLFileNameWithPath (getXMLFileFromRaw());	
		      	myUniMagReader.loadingConfigurationXMLFile (false);
				}	      	
			      
		      myUniMagReader.registerListen();
			} catch (Exception e)
			{
				popupDialogMsg = "Failed to process XML file";
				findViewById(R.id.invoicedialogSwipe).setVisibility(View.GONE);
				if (myUniMagReader != null)
					terminateResources();
			}
		}
	};
	
	/**
	 * Runs on its own thread after the card data arrives, so the screen keeps drawing while the
	 * charge is sent. On approval it releases the reader and closes the screen. Otherwise the
	 * message left in popupDialogMsg by the parse or the request is shown.
	 */
	private Runnable doMWStuff = new Runnable()
	{

		@Override
		public void run() 
		{	
			if (parseCardData(entireData))
			{			
				handler.post(doHideTopDlg);
				handler.post(doHideSwipeTopDlg);
				terminateResources();
				handler.sendEmptyMessage(2);		
			}
			else
			{			
				handler.post(doHideTopDlg);
				handler.post(doHideSwipeTopDlg);
				handler.post(doShowTopDlg);				
			}
		}    
		
	};
	


	/**
	 * Views must be looked up before the listeners and adapters are set, and the adapters must be
	 * filled before they go to the spinners.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Options.setActivity(this); 

		invc = Invoice.getInvoice();
		
		View inflatedView = getLayoutInflater().inflate(R.layout.creditcardprocess, null);
		setContentView(inflatedView);
		hs = new HeaderSetter(this, inflatedView);
		hs.setHeaderInfo(R.drawable.hdr_pymnt, R.drawable.btn_save, "Process Credit Card", "", false);
		setResources();
		setClickListeners();
		setExpArrays();
		setExtrasVariables();

		if (DBOptions.options().getUseSwiper())
		{
			handler.post(initializeSwiper);
		}
		else
		{
			findViewById(R.id.invoicedialogSwipe).setVisibility(View.GONE);
		}

		month.setAdapter(expMonth);
		year.setAdapter(expYear);
	}
	
	@Override
	protected void onResume()
	{
		Options.onResume(this);
		super.onResume();
	}	
	
	/**
	 * A missing "Amount" extra reads as 0.0, and with no extras at all the amount stays at its
	 * default of zero.
	 */
	private void setExtrasVariables()
	{
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) 
		{
			try
			{
				invoiceAmount = extras.getDouble("Amount");
			} catch (Exception e)
			{
				invoiceAmount = 0.00;
			}
		}
	}
	
	private void setClickListeners()
	{
		findViewById(R.id.invoicedialogOK).setOnClickListener(this);
		findViewById(R.id.invoicedialogCancel).setOnClickListener(this);
		findViewById(R.id.invoicedialogSwipe).setOnClickListener(this);
	}
	
	private void setResources()
	{
		CCName = (EditText)findViewById(R.id.cardHolderName);
		CCAddress = (EditText)findViewById(R.id.cardAddress);
		CCCCV = (EditText)findViewById(R.id.cardCCV);
		CCZip = (EditText)findViewById(R.id.cardZip);
		CCNumber = (EditText)findViewById(R.id.cardNumber);
		month = (Spinner)findViewById(R.id.cardExpMonth);		
		year = (Spinner)findViewById(R.id.cardExpYear);		
	}
	
	/**
	 * The month list holds 1 to 12 and the year list 2013 to 2099. parseExpDate maps spinner
	 * positions back through these same ranges, so the two must change together.
	 */
	private void setExpArrays()
	{
		expMonth = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		expYear = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		
		for (int i = 1; i <= 12; i++)
		{
			expMonth.add(Integer.toString(i));
		}
		
		for (int i = 2013; i <= 2099; i++)
		{
			expYear.add(Integer.toString(i));
		}

		expMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		expYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
	
	/**
	 * Turns spinner positions into MMYY. For example, month position 3 and year position 5 become
	 * "04" and 2018, whose last two digits give "0418".
	 */
	public String parseExpDate(int mon, int yr)
	{
		String returnMonth = null;
		String returnYear = null;
		
		for (int i = 1; i <= 12; i++)
		{
			if (i == (mon+1))
			{
				returnMonth = i > 9 ? Integer.toString(i) : "0" + Integer.toString(i);
				break;
			}
		}
		
		for (int i = 2013; i <= 2099; i++)
		{
			if (i == (yr + 2013))
			{
				returnYear = Integer.toString(i).substring(2);
				break;
			}
		}
		
		return returnMonth + returnYear;
	}



	/**
	 * A sale counts as approved only when all four checks pass: the card number starts with
	 * "****", the token is longer than three characters, the auth code is non-empty and the status
	 * starts with "APPRO". A status starting with "DECLI" puts its text from the fifteenth
	 * character on into popupDialogMsg. Any error text is then appended after a space.
	 */
	private boolean parseJSONObject(JSONObject mObject)
	{
		try {
			String cardNumberStr = mObject.optString("CardNumber", null);
			String tokenStr = mObject.optString("Token", null);
			String authStr = mObject.optString("AuthorizationCode", null);
			String approvedString = mObject.optString("ApprovalStatus", null);
			String errorString = mObject.optString("ErrorMessage", null);

			boolean cardNumber = cardNumberStr == null || cardNumberStr.length() <= 0  || !cardNumberStr.startsWith("****") ? false : true;
			boolean token = tokenStr == null || tokenStr.length() <= 3 ? false : true;
			boolean authCode = authStr == null || authStr.length() <= 0 ? false : true;
			boolean approved = false;

			if (approvedString != null && approvedString.length() > 0)
			{
				if (approvedString.startsWith("APPRO"))
				{
					approved = true;
				}
				else
				{
					if (approvedString.startsWith("DECLI"))
					{
						popupDialogMsg = approvedString.substring(14);
					}

					approved = false;
				}
			}


			if (errorString != null && errorString.length() > 1)
			{
				popupDialogMsg += " " + errorString;
			}

			if (approved && cardNumber && token && authCode)
			{
				// On approval the token, and a string such as "Unknown Type|****1234" built from
				// CardType and the masked number, are encrypted and saved to the shared invoice.
				invc.setToken(Encrypt.encrypt(tokenStr));
				String cardNumberStore = CardType + "|" + cardNumberStr;
				invc.setCCName(Encrypt.encrypt(cardNumberStore));
				invc.updateDB();

				return true;
			}
			else
			{
				Log.v("Data", "Failed on parsing");
				return false;
			}


		} catch (Exception e)
		{
			popupDialogMsg = "Credit card read failed";
			return false;
		}
	}
	

	
	/**
	 * Runs from the OK click, so a failure is shown at once as an alert, while the swiped path
	 * leaves its message for doMWStuff. The reply is parsed under "SaleKeyedResult" and only its
	 * first object is checked.
	 */
	public boolean processKeyedCCInfo(String cardHolderName, String cardNumber, String expDate, String cvn, String address, String zipCode)
	{
		JSONObject jsonObject;
		String postRequest;

		try
		{
			mw = new MerchantWarehouseSoapBuilder (invc.getString("InvoiceNum"),
					   cardHolderName, cardNumber,  expDate, cvn, address, zipCode,
					   false, invoiceAmount);



			wc = new MWWebComm();
			postRequest = postOffMainThread(mw.getPostUrl(), mw.buildKeyedSoap().toString(), mw.getContentType(), mw.getActionKeyed());

			JSONHandler jsonHandler = JSONHandler.parseData (postRequest, "SaleKeyedResult", null);
			jsonObject = jsonHandler.JArray.get(0);

			if (jsonObject.length() > 0 && parseJSONObject(jsonObject))
			{
				return true;

			}
			else
			{
				Options.showAlert(this, popupDialogMsg);
				return false;
			}
		} catch(Exception e)
		{
			Options.showAlert(this, e.getMessage());
			return false;
		}
	}



	@Override
	public void onClick(View arg0) 
	{
		switch (arg0.getId())
		{
			case R.id.invoicedialogSwipe:
			{
				startSwipeProcess();
				break;
			}
			case R.id.invoicedialogOK:
			{
				saveAndFinish();
				// The reader is released only once the sale has gone through, so a refused entry
				// can still be swiped. terminateResources assumes a reader exists, so it is called
				// only when one was created.
				try
				{
					if (myUniMagReader != null && isFinishing()){
						terminateResources();
					}
				} catch (Exception e)
				{}
				break;
			}
			// terminateResources throws when no reader was made, and the empty catch lets Cancel
			// still finish with RESULT_CANCELED.
			case R.id.invoicedialogCancel:
			{
				try
				{
					terminateResources();
				} catch (Exception e)
				{}
				setResult(RESULT_CANCELED);
				finish();
				break;				
			}
		}
	}
	
	/**
	 * Each field must be non-empty after getText; only the card number is trimmed. The screen
	 * closes with RESULT_OK only when the keyed sale is approved. Otherwise the alert from
	 * processKeyedCCInfo is left showing.
	 */
	private void saveAndFinish()
	{
		try 
		{
			String name = CCName.getText().toString();
			String Address = CCAddress.getText().toString();
			String CVV = CCCCV.getText().toString();
			String CNumber = CCNumber.getText().toString().trim();
			String Zip = CCZip.getText().toString();
			String ExpDate = parseExpDate(month.getSelectedItemPosition(), year.getSelectedItemPosition());
			
			boolean nameBool = name != null && name.length() > 0? true : false;
			boolean AddressBool = Address != null && Address.length() > 0 ? true : false;
			boolean CVVBool = CVV != null && CVV.length() > 0? true : false;
			boolean CNumberBool = CNumber != null && CNumber.length() > 0? true : false;
			boolean ZipBool = Zip != null && Zip.length() > 0? true : false;
			
			if (nameBool && AddressBool && CVVBool && CNumberBool && ZipBool )
			{
				if (processKeyedCCInfo(name, CNumber, ExpDate, CVV, Address, Zip))
				{
					Intent returnIntent = new Intent();
					setResult(RESULT_OK, returnIntent); 
					finish();
				}
			}
			else
			{
				Options.showAlert(this, "You must input all information");				
			}
		} catch (Exception e)
		{
			Options.showAlert(this, "You must input all information");
		}
	}
	
	/**
	 * Starts a swipe only while swipeReady is set. The reader must exist here, which holds only
	 * when the swiper option created it in onCreate.
	 */
	private void startSwipeProcess()
	{		
		if (swipeReady)
		{
			myUniMagReader.startSwipeCard();
		}
	}
	
	/**
	 * Copies the raw reader config into the app's private files directory under a fixed name and
	 * returns its full path, built from the parent and name of getFilesDir. If copying fails it
	 * returns null.
	 */
	private String getXMLFileFromRaw ()
  	{
   	String fullPathName = null;
    	   	
   	try
   	{
   		Resources resource = getResources();  
      InputStream inStream = resource.openRawResource(R.raw.idt_unimagcfg_default);   
      byte[] bytes = new byte[inStream.available()];   
      inStream.read(bytes);   
       
      inStream.close();    
   	 	// The old copy is deleted first so the write starts from an empty file.
   	 	deleteFile("idt_unimagcfg_default.xml");
			FileOutputStream fos = openFileOutput( "idt_unimagcfg_default.xml", Context.MODE_PRIVATE );
			fos.write(bytes);
			fos.close();
				
			File path = getFilesDir();
				
			fullPathName = path.getParent() + File.separator + path.getName() + File.separator + "idt_unimagcfg_default.xml";		
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace();
	    }
    	
    return fullPathName;
	}
	
	/**
	 * Called from parseCardData on the worker thread, so errors go into popupDialogMsg instead of
	 * an alert. doMWStuff then shows them on the main thread. The reply is parsed under
	 * "SaleResult".
	 */
	public boolean processSwipedCCInfo ()
	{
		JSONObject jsonObject;
		String postRequest;

		try
		{
			mw = new MerchantWarehouseSoapBuilder (invc.getString("InvoiceNum"),
					  invoiceAmount, track1,  track2, ksnString);
			
			wc = new MWWebComm();
			postRequest = postOffMainThread(mw.getPostUrl(), mw.buildSoap().toString(), mw.getContentType(), mw.getActionSwiped());
			
			JSONHandler jsonHandler = JSONHandler.parseData (postRequest, "SaleResult", null);
			jsonObject = jsonHandler.JArray.get(0);
			
			if (jsonObject.length() > 0 && parseJSONObject(jsonObject))
			{
				return true;
				
			}
			else
			{
				Log.v("Data", "Fails Process");
				return false;
			}
		} catch(Exception e)
		{
			popupDialogMsg = "Error: " + e.getMessage();
			return false;
		}
		
	}
	
	/**
	 * Android refuses network calls on the main thread, so the SOAP post runs on its own thread
	 * and this waits for its reply, read whole as UTF-8. A failed post or an empty reply throws
	 * with the reason.
	 */
	private String postOffMainThread(final String url, final String soap, final String type, final String action) throws Exception
	{
		final String[] reply = new String[1];
		Thread post = new Thread(new Runnable()
		{
			public void run()
			{
				InputStream stream = wc.postUrlMW(url, soap, type, action);
				if (stream != null)
				{
					java.util.Scanner body = new java.util.Scanner(stream, "UTF-8").useDelimiter("\\A");
					if (body.hasNext()) reply[0] = body.next();
					else wc.lastError = "The payment processor sent an empty reply.";
				}
			}
		});
		post.start();
		// join blocks the calling thread until the post thread ends, so the keyed path waits
		// inside the click handler and the swiped path waits on its worker.
		post.join();
		// reply stays null when no stream came back or the body was empty, and the exception then
		// carries wc.lastError.
		if (reply[0] == null)
		{
			throw new Exception(wc.lastError);
		}
		return reply[0];
	}
	
	/**
	 * Masking with 0x00FF reads each byte as unsigned and single digits get a leading zero, so -1
	 * becomes "ff" and 10 becomes "0a". An empty array yields null.
	 */
	private String getHexStringFromBytes(byte[] bytes)
	{
		if (bytes.length<=0)
		{
			return null;
		}
		
		StringBuffer stringBuffer = new StringBuffer();
		
		for (int i=0; i<bytes.length; i++)
		{
			String hexString = Integer.toHexString(0x00FF & bytes[i]);
			
			if (hexString.length()==1) 
			{
				hexString = "0" + hexString;
			}
			
			stringBuffer.append(hexString);
		}
		
		return stringBuffer.toString();
	}
	
	/**
	 * Grants every request from the reader without asking the user.
	 */
	@Override
	public boolean getUserGrant(int type, String msg) 
	{
		return true;
	}
  
  /**
   * Connection only clears any dialog; the swipe prompt comes from onReceiveMsgToSwipeCard.
   */
  @Override
   public void onReceiveMsgConnected() 
  {
  	handler.post(doHideTopDlg);
  	handler.post(doHideSwipeTopDlg);
  }

  @Override
   public void onReceiveMsgAutoConfigProgress(int percent) 
  {

  }
  
 @Override
  public void onReceiveMsgAutoConfigProgress(int nProgressStatus, double dTotalDataLenghtToSend,
           String strProgressMessage) 
  {
  	
  }
  
  @Override
  public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile)
  {
  	
  }
  
  @Override
   public void onReceiveMsgCardData(byte cardStatus, byte[] bytes) 
  {
  	// The dialogs are hidden before the new one is shown. All of these are posted to the same
  	// handler, so they run in this order. The charge runs off the main thread, and its own dialog
  	// changes are posted after these.
  	entireData = getHexStringFromBytes(bytes); 		

  	swipeReady = true;
  		
  	handler.post(doHideTopDlg);
  	handler.post(doHideSwipeTopDlg);
  	popupDialogMsg = "Processing Card";
  	handler.post(doShowTopDlg);
  	new Thread(doMWStuff).start();
  }

  /**
   * Works on the hex string, so every byte offset is doubled. Header bytes 5 and 6 hold the two
   * track lengths. Header byte 8, when it equals "83", sets the padding block to 8; otherwise the
   * block is 16. The KSN is the 20 hex characters that end 6 before the string's end. A failure at
   * any step puts the exception message into popupDialogMsg.
   */
  private boolean parseCardData(String cardDataString)
  {
  	try
    {
  		if (cardDataString.length() <= 0 || cardDataString == null)
    	{
    		return false;
    	}

      String lenString = cardDataString.substring(0, Math.min(cardDataString.length(), 20));

      ksnString = cardDataString.substring(cardDataString.length()-26, cardDataString.length()-6);

      if (lenString.length() > 0 && lenString != null)
      {
      	// Header bytes hold the track lengths and the encryption type
      	String t1L = lenString.substring(10,12);
        String t2L = lenString.substring(12,14);
        String encryType = lenString.substring(16,18);

        int encryAlgorithmLen = 16;
        if (encryType != null && encryType.length() > 0)
        {
        	encryAlgorithmLen = encryType.equalsIgnoreCase("83") ? 8 : 16;
        }
        
        t1L = "#" + t1L;
      	t2L = "#" + t2L;
      	
      	int track1Len = Integer.decode(t1L);
      	int track2Len = Integer.decode(t2L);
        int track1Mod = track1Len % encryAlgorithmLen;
        int track2Mod = track2Len % encryAlgorithmLen;

        int track1NumPad = 0;
        int track2NumPad = 0;

        // Each track is padded up to a whole block. For example, a track 1 length of 0x4B (75)
        // with 16-byte blocks has remainder 11, takes 5 pad bytes, and gives t1Length = 80 * 2 =
        // 160 hex characters.
        track1NumPad = track1Mod > 0 ? (encryAlgorithmLen - track1Mod) : 0;
        track2NumPad = track2Mod > 0 ? (encryAlgorithmLen - track2Mod) : 0;

        t1Length = (track1Len + track1NumPad) * 2;
        t2Length = (track2Len + track2NumPad) * 2;

        // The encrypted tracks start after (track1Len + track2Len + 10) bytes of the data. Track 2
        // follows track 1 directly.
        String newCardDataString = cardDataString.substring((track1Len + track2Len + 10) * 2);
        
        track1 = newCardDataString.substring(0, t1Length);
        track2 = newCardDataString.substring(t1Length, (t1Length + t2Length));
               
//        enter the process
        if (processSwipedCCInfo())
        {
        	return true;
        }
     }
     else
     {
     	throw new Exception("Error getting track length!");
     }
     return false;
    } catch (Exception e)
    {
    	popupDialogMsg = e.getMessage();
    	return false;
    }
  }

  @Override
  public void onReceiveMsgCommandResult(int cmdID, byte[] cmdReply) 
  {

  }
  
  @Override
   public void onReceiveMsgDisconnected() 
  {
  	handler.post(doHideTopDlg);
  	handler.post(doHideSwipeTopDlg);
  }
  
  /**
   * Any failure hides the swipe button for the rest of this screen, so only keyed entry is left.
   */
  @Override
   public void onReceiveMsgFailureInfo(int arg0, String arg1) 
  {
    findViewById(R.id.invoicedialogSwipe).setVisibility(View.GONE);
    Options.showAlert(this, "This phone model is not supported with this device!");
  }
  
  @Override
   public void onReceiveMsgSDCardDFailed(String arg0) 
  {
  	// Leaves swipes disabled. Only the connect, timeout and card-data callbacks or the dialog's
  	// cancel button set swipeReady again.
  	swipeReady = false;
  }
  
  /**
   * A timeout re-arms swiping and replaces any dialog with a notice.
   */
  @Override
   public void onReceiveMsgTimeout(String arg0) 
  {
  	swipeReady = true;
  	handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		popupDialogMsg = "Swipe Timed out";
		handler.post(doShowTopDlg);
  }
  
  @Override
   public void onReceiveMsgToConnect() 
  {
  	swipeReady = true;
    	
    handler.post(doHideTopDlg);
  	handler.post(doHideSwipeTopDlg);
  	popupDialogMsg = "Powering up Swiper...";
  	handler.post(doShowTopDlg);
  }
  
  /**
   * Only the first prompt while ready shows the swipe dialog. Clearing swipeReady blocks repeat
   * prompts and further startSwipeCard calls until the swipe ends.
   */
  @Override
   public void onReceiveMsgToSwipeCard() 
  {
  	if (swipeReady)
  	{			
  		swipeReady = false;
  		
  		handler.post(doHideTopDlg);
  		handler.post(doHideSwipeTopDlg);
  		popupDialogMsg = "Please swipe card.";
  		handler.post(doShowSwipeTopDlg);
  	}
  }
  
  /**
   * hideTopDialog clears dlgTopShow, so a new Dialog is built on each call. The text comes from
   * popupDialogMsg, which is also the value doShowTopDlg passes in. If showing fails, the
   * reference is dropped so the next call starts again.
   */
  private void showTopDialog(String popupMsg) 
  {
    hideTopDialog (); 
    
    if (dlgTopShow == null)
    {
    	dlgTopShow = new Dialog(this);
    }
    
    try
    {
        dlgTopShow.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        dlgTopShow.setTitle("Credit Card");	
        dlgTopShow.setContentView (R.layout.dlgtopview);
        TextView tView   =  (TextView)dlgTopShow.findViewById(R.id.TView_Info);
		
		tView.setText  (popupDialogMsg);
            
      // Consumes every key but Back, so Back alone reaches the dialog's default handling and can
      // close it.
      dlgTopShow.setOnKeyListener(new DialogInterface.OnKeyListener () 
      {
      	@Override
      	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
      	{
      		if (keyCode != KeyEvent.KEYCODE_BACK)
      		{
      			return true;
      		}
      		return false;
      	}
      });	
  			
  		dlgTopShow.show ();
    }
    catch (Exception e)
    {
    	e.printStackTrace();
    	dlgTopShow = null;
    }
  }

  private void hideTopDialog () 
  {
    if (dlgTopShow != null)
    {
    	try
    	{
			dlgTopShow.hide();
			dlgTopShow.dismiss();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	dlgTopShow = null;
    }
  }
  
  private void showSwipeTopDialog() 
  {
    hideSwipeTopDialog (); 
    
    try
    {
    	if (dlgSwipeTopShow == null)
      {
      	dlgSwipeTopShow = new Dialog(this);
      }
      
      dlgSwipeTopShow.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
      dlgSwipeTopShow.setTitle("Credit Card");	
      dlgSwipeTopShow.setContentView (R.layout.dlgswipetopview);
      TextView tView   =  (TextView)dlgSwipeTopShow.findViewById(R.id.TView_Info);
      Button btnCancel = (Button)dlgSwipeTopShow.findViewById(R.id.btnCancel);
			
			tView.setText  (popupDialogMsg);
      
			// Cancel stops the reader's swipe and sets swipeReady again so the Swipe button works
			// next time.
			btnCancel.setOnClickListener(new View.OnClickListener() 
      {
        public void onClick(View v) 
        {
        	myUniMagReader.stopSwipeCard();
        	dlgSwipeTopShow.dismiss();
        	swipeReady = true;
        }
      });
			
			dlgSwipeTopShow.setOnKeyListener(new DialogInterface.OnKeyListener () 
      {
      	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
      	{
	      		if (keyCode != KeyEvent.KEYCODE_BACK)
	      		{
	      			return true;
	      		}
	      		return false;
	      }
      });
			
			dlgSwipeTopShow.show ();
    }
    catch (Exception e)
    {
    	e.printStackTrace();	
    }
  }
  
  private void hideSwipeTopDialog () 
  {
    try
    {
      if (dlgSwipeTopShow != null)
	    {
				dlgSwipeTopShow.hide();
				dlgSwipeTopShow.dismiss();
				
				dlgSwipeTopShow = null;
	    }
    }
    catch (Exception e)
    {
    	e.printStackTrace();
    }
  }
  
  /**
   * The reader may not exist, so any exception from releasing it is ignored before the screen
   * closes.
   */
  @Override
  public void onBackPressed() 
  {
    try
    {
    	terminateResources();
    }
    catch(Exception e)
    {
    }
    finish();
    super.onBackPressed();
  }

  /**
   * The release runs again here for exits that skip the buttons and Back. Its exceptions are
   * ignored as well.
   */
  @Override
   public void onDestroy() 
  {  
    try
    {
    	terminateResources();    	
    }
    catch(Exception e)
    {
    	
    }
    super.onDestroy();
  }
  
  /**
   * Stops any swipe, stops listening, then releases the reader. It throws when myUniMagReader is
   * null, which is why callers check for null or wrap the call in try.
   */
  private void terminateResources ()
	{
  	myUniMagReader.stopSwipeCard();
		myUniMagReader.unregisterListen();
    myUniMagReader.release();
	}
}
