package com.elveRel.Data;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.List;

/**
 * Client side of a Messenger link to the scanner engine service. It also extends Service, so
 * onBind can hand out this object's own Messenger.
 */
public class AddinServiceBinder extends Service {

    private onReceiveScan scannerReceiver;
    private String error;
    private Context context;
    /**
     * Starts true. Each delivered scan clears it, so only one scan reaches the receiver until
     * enableScan is called.
     */
    private boolean canReceiveScan = true;

    public AddinServiceBinder(Context context) {
        this.context = context;
    }

    public void setScannerReceiver(onReceiveScan scannerReceiver) {
        this.scannerReceiver = scannerReceiver;
    }

    /** Messenger for communicating with the service. */
    static Messenger mServiceMessenger = null;
    /** Flag indicating whether we have called bind on the service. */
    boolean mIsBound;
    /**
     * Command to register this client with the service.
     */
    private static final int REGISTER_CLIENT = 1;
    /**
     * Command to unregister this client from the service.
     */
    private static final int UNREGISTER_CLIENT = 2;


    /**
     * Handler of incoming messages from the service.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // scan data sent by the service
                case 10:
                    // Check contents of intent
                    if (scannerReceiver != null && canReceiveScan) {
                        // Cleared before the bundle is checked, so a message without a usable UPC
                        // still blocks later scans until enableScan.
                        canReceiveScan = false;
                        Bundle intentExtras = msg.getData();

                        if (intentExtras.containsKey("UPC")) {
                            String messageText = intentExtras.getString("UPC");
                            if (messageText != null && messageText.length() > 0) {
                                scannerReceiver.receivedData(messageText);
                            }
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mServiceMessenger = new Messenger(service);

            try {
                Message msg = Message.obtain(null, REGISTER_CLIENT);
                // replyTo is what lets the service send scans back to IncomingHandler.
                msg.replyTo = mMessenger;
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even
                // do anything with it; we can count on soon being
                // disconnected (and then reconnected if it can be restarted)
                // so there is no need to do anything here.
            }

        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mServiceMessenger = null;
            mBound = false;
        }
    };

    boolean mBound;



    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    public String getError() {
        return error;
    }

    /**
     * Establishes the connection with the scanner engine service, found by its action.
     * */
    public boolean doBindService() {
        try {
            Intent i = new Intent();
            i.setAction("com.elveRel.Route.SCANNERENGINE");
            List<ResolveInfo> found = context.getPackageManager().queryIntentServices(i, 0);
            if (found != null && !found.isEmpty()) {
                i.setComponent(new ComponentName(found.get(0).serviceInfo.packageName, found.get(0).serviceInfo.name));
            }
            // Flags of 0 do not auto-create the service, so the bind only connects once the
            // service is running. An exception thrown here is caught and its message kept.
            mIsBound = context.bindService(i, mConnection, 0);
            return mIsBound;

        }
        catch (Exception ex) {
            // getError returns this message. It stays null until a bind attempt throws.
            error = ex.getMessage();
            return false;
        }
    }

    public void doUnbindService() {
        // UNREGISTER_CLIENT is sent only when a bind was requested and the connection delivered a
        // messenger.
        if (mIsBound) {
            if (mServiceMessenger != null) {
                try {
                    Message msg = Message.obtain(null, UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mServiceMessenger.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service
                    // has crashed.
                }
            }
        }

        // Detach our existing connection.
        try {
            context.unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            // The connection was not registered; nothing to detach.
        }
        mIsBound = false;
    }

    public void enableScan() {
        canReceiveScan = true;
    }

    public interface onReceiveScan {
        void receivedData(String data);
    }

}
