/*
 * Runs report printing off the UI thread, once per requested copy, while a progress dialog shows
 * status. setContext must be called before execute(): it stores the Context that onPreExecute and
 * the receiver rely on, and it registers the receiver for the printer's local broadcasts. A
 * broadcast that carries CHANGEMESSAGE only updates the dialog text. Any other broadcast ends the
 * job: it closes the dialog, sends PRINTERFINISHED, unregisters the receiver and, unless an error
 * flag was set, stops the spooler service. An exception thrown while printing skips the receiver
 * and reports PRINTERFINISHED with the error directly.
 */
package com.elveRel.Print;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.elveRel.Data.DBAccess;
import com.elveRel.Data.GlobalMethods;

import java.io.File;
import java.io.PrintWriter;
import java.util.GregorianCalendar;

  public class PrintTask extends AsyncTask<Report, Integer, Boolean> {
        Context contextpt;
        ProgressDialog progress;
        Report rpt;
        int numCopies = 1;

        @Override
        protected void onPreExecute() {
        	progress = new ProgressDialog(contextpt);
        	progress.setMessage("Connecting to Printer...");
        	// More than one copy shows a bar whose maximum is numCopies, so each publishProgress
        	// call moves it one step; a single copy shows a spinner.
        	progress.setProgressStyle(numCopies > 1 ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
        	progress.setProgress(0);
        	progress.setMax(numCopies);
        	progress.setCancelable(false);
			progress.show();
        }
        
    	public PrintTask setContext(Context contextpt) {    		
    		LocalBroadcastManager.getInstance(contextpt).registerReceiver(BReciever, new IntentFilter("PRINTERCLOSEDPORT"));
    		LocalBroadcastManager.getInstance(contextpt).registerReceiver(BReciever, new IntentFilter("PRINTERCHANGEMESSAGE"));
    		this.contextpt = contextpt;
    		return this;
    	}

    	public PrintTask setNumCopies(int numCopies) {
    		this.numCopies = numCopies;
    		return this;
    	}
    	
        private BroadcastReceiver BReciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
		        // Both registered actions arrive here; any intent without CHANGEMESSAGE set to
		        // true is treated as the end of the job.
		        if (intent.getBooleanExtra("CHANGEMESSAGE",false)) {
		        	String newMessage = intent.getStringExtra("NEWMESSAGE");
		        	progress.setMessage(newMessage);
		        } else {
		        	killDialog();
					Intent result = new Intent("PRINTERFINISHED");
					if (intent.getBooleanExtra("ERROR", false)) { // printer error
						try {
							GlobalMethods.showAlert(contextpt, "Printer Error", intent.getStringExtra("MESSAGE"), true);
						} catch (Exception e) { //alert could not be shown, pass the error on instead
	            			result.putExtra("ERRORMESAGE", intent.getStringExtra("MESSAGE"));
	            			result.putExtra("PRINTERROR", true);
						}
					}
					LocalBroadcastManager.getInstance(contextpt).sendBroadcast(result);
	            	LocalBroadcastManager.getInstance(contextpt).unregisterReceiver(BReciever);
					// When the alert could not be shown, the spooler service is left running;
					// otherwise it is stopped.
					if (!result.getBooleanExtra("PRINTERROR", false)) { 
					  killPrinter(contextpt);
					} 
		        }
			}
        };


        @Override
        protected void onProgressUpdate(Integer... values)
        {
                if (progress != null && progress.isShowing())
                	progress.setProgress(values[0]);
        }
        
        @Override
        protected Boolean doInBackground(Report... params) {
        	rpt = params[0];
        	int i = 0;
        	try {
	        	// numCopies is counted down to zero, so after a run it no longer holds the
	        	// requested count; i counts up so progress reads 1, 2, ... numCopies.
	        	while(numCopies > 0) {
	        		rpt.startPrint(rpt.getPrinter(),rpt.osAPI);
	        		publishProgress(++i);
	        		numCopies--;
	        	}
	        	return true;
	        	
        	} catch(Exception e) { //report alert
        		// The failure is reported as a PRINTERFINISHED broadcast carrying PRINTERROR and
        		// the message. If even that fails, the stack trace is written to a file instead.
        		try {
        			killDialog();
        			Intent result = new Intent("PRINTERFINISHED");
        			result.putExtra("ERRORMESAGE", e.getLocalizedMessage());
        			result.putExtra("PRINTERROR", true);
					LocalBroadcastManager.getInstance(contextpt).sendBroadcast(result);
	            	LocalBroadcastManager.getInstance(contextpt).unregisterReceiver(BReciever);
        		} catch(Exception ee) {
        			try {
        				// The name is built from the cause's text, or "Error" when there is no
        				// cause, plus the current time in milliseconds. Slashes become dots so the
        				// name stays a single path segment.
        				String fName = String.format("%s.%s", e.getCause() == null ? "Error" : e.getCause().toString(),Long.toString(GregorianCalendar.getInstance().getTimeInMillis())).replace("/", ".");
        				File possibleErrorFile = new File(DBAccess.externalPath(null) + "/"+fName+".txt");
        				if (!possibleErrorFile.exists()) {
        					possibleErrorFile.createNewFile();
        				}
        				PrintWriter pw = new PrintWriter(possibleErrorFile);
        				e.printStackTrace(pw);
        				pw.flush();
        				pw.close();
        			} catch(Exception eee) {
        				//no error file
        			}
        		}
        		return false; 
        	}
        }

        private void killDialog() {
				if (progress != null && progress.isShowing()) {
					try {
						progress.dismiss();
					} catch(Exception ee) {}
				}

        }
        
        /**
         * Stops the BluetoothSpoolerNew service with an explicit intent; it always returns true.
         */
        private  boolean killPrinter (Context con) {
			Intent intent = new Intent(con, BluetoothSpoolerNew.class);
			con.stopService(intent);
			return true;
		}
        
        @Override
        protected void onPostExecute(Boolean result) {
 
        }
    }
