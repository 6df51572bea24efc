/*
 * An activity screen that reports the device's Wi-Fi status, its LAN and public (WAN) IP
 * addresses, and its Bluetooth state with the paired devices. The constructor builds four
 * broadcast receivers. onCreate inflates the layout and calls regesisterAllRecievers, which binds
 * the text views, registers each receiver after first unregistering it, and reads the current
 * Bluetooth adapter state once. Wi-Fi broadcasts update the status and LAN IP. Connectivity
 * broadcasts clear the WAN label and, when connected, start DownloadWebPageTask, whose fetched
 * page text becomes the WAN address. Bluetooth ON/OFF changes call fillBlueToothInfo, and
 * onDestroy unregisters the four receivers.
 */
package com.elveRel.Data.UI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.elveRel.Data.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class aboutDevice extends Activity {
    /**
     * The receivers are final fields created in the constructor, so the same instances can be
     * passed to unregisterReceiver in regesisterAllRecievers and onDestroy.
     */
    private final BroadcastReceiver wifiStateReciever;
    private final BroadcastReceiver connectionStateReciever;
    private final BroadcastReceiver bluetoothStateReciever;
    private final BroadcastReceiver bluetoothDiscoveryReciver;
    /**
     * Set in regesisterAllRecievers from the default adapter, and null when the device has no
     * Bluetooth; fillBlueToothInfo reads bonded devices from it.
     */
    protected BluetoothAdapter AppBlueTooth;
    /**
     * The label fields stay null until attachViews binds them, which is why the Wi-Fi receiver
     * checks wlanstatus before writing.
     */
    private TextView wlanstatus;
    private TextView wlanWANip;
    private TextView wlanLANip;
    private TextView wlanslbl;
    /**
     * DownloadWebPageTask fetches this page, and the page's whole body is shown as the public IP.
     */
    private final String wanIPurl;
    /**
     * Holds the extra info from the last network broadcast; it is appended to the status only when
     * it is non-empty and not the unknown-SSID marker.
     */
    private String curBSSID;
    private TextView btStatus;
    private TextView btDevCnt;
    private TextView btDevices;
    private TextView btDevType;

    /**
     * Only builds the receivers; none of them is registered until onCreate reaches
     * regesisterAllRecievers.
     */
    public aboutDevice() {
        wanIPurl = "http://bot.whatismyipaddress.com/";
        curBSSID = "";
        wifiStateReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // NETWORK_STATE_CHANGED_ACTION intents carry no EXTRA_WIFI_STATE, so for them
                // curState is WIFI_STATE_UNKNOWN. No case matches, and control goes straight to
                // the network-info block below.
                int curState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                String newWlanStatus;
                if (wlanstatus != null) {
                    // Only the disabling, disabled and enabling states write here, blanking both
                    // IP labels; WIFI_STATE_ENABLED has no case and leaves the labels to the
                    // network-info block.
                    switch (curState) {
                        case WifiManager.WIFI_STATE_DISABLING:
                            newWlanStatus = "Turning Off";
                            wlanstatus.setText(newWlanStatus);
                            wlanWANip.setText("");
                            wlanLANip.setText("");
                            break;
                        case WifiManager.WIFI_STATE_DISABLED:
                            newWlanStatus = "Off";
                            wlanstatus.setText(newWlanStatus);
                            wlanWANip.setText("");
                            wlanLANip.setText("");
                            break;
                        case WifiManager.WIFI_STATE_ENABLING:
                            newWlanStatus = "Turning On";
                            wlanstatus.setText(newWlanStatus);
                            wlanWANip.setText("");
                            wlanLANip.setText("");
                    }
                    // Runs for every state except DISABLED, but it acts only when the intent
                    // carries EXTRA_NETWORK_INFO, which network-state broadcasts supply.
                    if (curState != WifiManager.WIFI_STATE_DISABLED) {
                        NetworkInfo mNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        if (mNetworkInfo != null) {
                            String curIP;
                            WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            // The status is the network state name, for example CONNECTED,
                            // becoming CONNECTED:<ssid> when the extra info holds a usable name.
                            newWlanStatus = mNetworkInfo.getState().name();
                            curBSSID = mNetworkInfo.getExtraInfo();
                            if (curBSSID != null && curBSSID.length() > 0 && !curBSSID.equalsIgnoreCase(WifiManager.UNKNOWN_SSID)) {
                                newWlanStatus += ":" + curBSSID;
                            }
                            // The label follows the network type name, for example "WIFI Status:".
                            String temp = mNetworkInfo.getTypeName() + " Status:";
                            wlanslbl.setText(temp);
                            wlanstatus.setText(newWlanStatus);

                            // The LAN address is read only while Wi-Fi is enabled. A zero address
                            // means no address is assigned, so the label is cleared instead of
                            // showing 0.0.0.0.
                            if ((mWifiManager != null) && mWifiManager.isWifiEnabled()) {
                                WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
                                curIP = getIpAddress(mWifiInfo);
                                if (mWifiInfo.getIpAddress() != 0) {
                                    wlanLANip.setText(curIP);
                                } else {
                                    wlanLANip.setText("");
                                }
                            }

                        }
                    }
                }
            }
        };

        connectionStateReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Each connectivity change first blanks the old WAN address; a new value appears
                // only when a fetch task finishes.
                wlanWANip.setText("");
                ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // The fetch starts only when an active network reports it is connected; otherwise
                // the WAN label stays blank.
                if ((manager != null) && (manager.getActiveNetworkInfo() != null) && manager.getActiveNetworkInfo().isConnected()) {
                    // Each qualifying broadcast starts its own task, so several changes close
                    // together each overwrite the label as their fetches finish.
                    DownloadWebPageTask task = new aboutDevice.DownloadWebPageTask();
                    task.execute(wanIPurl);
                }
            }
        };

        bluetoothStateReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                BluetoothAdapter.ERROR);
                        // Only the settled ON and OFF states refresh the display, both through
                        // isEnabled(): true lists the paired devices, false clears the labels.
                        // Turning-on and turning-off states are ignored here.
                        switch (bluetoothState) {
                            case BluetoothAdapter.STATE_ON:
                                fillBlueToothInfo(AppBlueTooth.isEnabled());
                                break;
                            case BluetoothAdapter.STATE_OFF:
                                fillBlueToothInfo(AppBlueTooth.isEnabled());
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        bluetoothDiscoveryReciver = new BroadcastReceiver() {

            // Discovery events are received but not handled yet
            @Override
            public void onReceive(Context arg0, Intent intent) {
                String action = intent.getAction();
                final ArrayList<BluetoothDevice> mBTDevices = new ArrayList<>();
                switch (action) {
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        break;
                    case BluetoothDevice.ACTION_FOUND:
                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        break;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutdevice);
        // The done button finishes the activity, which leads to onDestroy unregistering the
        // receivers.
        View doneBtn = findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                aboutDevice.this.finish();

            }
        });
        // Must run after setContentView, because it binds the views that the receivers and the
        // Bluetooth setup write to.
        regesisterAllRecievers();
    }

    @Override
    protected void onDestroy() {
        // Each receiver goes through safeUnregistercontrol, so one that is not registered cannot
        // stop the others from being removed.
        safeUnregistercontrol(wifiStateReciever);
        safeUnregistercontrol(connectionStateReciever);
        safeUnregistercontrol(bluetoothStateReciever);
        safeUnregistercontrol(bluetoothDiscoveryReciver);
        super.onDestroy();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * Catching it here lets callers unregister before the first registration without failing.
     */
    public void safeUnregistercontrol(BroadcastReceiver toewunregister) {
        try {
            unregisterReceiver(toewunregister);
        } catch (Throwable t) {
            Log.d("UnRegFailure", t.toString());
        }
    }

    /**
     * Binds every label field from the inflated layout and always returns true.
     */
    private boolean attachViews() {
        wlanstatus = findViewById(R.id.wlanstatus);
        wlanWANip = findViewById(R.id.wanAddress);
        wlanLANip = findViewById(R.id.wlanAddress);
        wlanslbl = findViewById(R.id.wlanstatuslbl);
        btStatus = findViewById(R.id.bluestatus);
        btDevCnt = findViewById(R.id.numDevices);
        btDevices = findViewById(R.id.deviceslbl);
        btDevType = findViewById(R.id.devicelist);
        return true;
    }

    /**
     * Binds the views first, then unregisters each receiver before registering it, so calling this
     * again never leaves duplicate registrations. It ends by reading the Bluetooth state directly,
     * because the receivers only report later changes.
     */
    private boolean regesisterAllRecievers() {
        BluetoothAdapter bluetoothAdapter;
        attachViews();
        safeUnregistercontrol(wifiStateReciever);
        IntentFilter wialntentFilter = new IntentFilter();
        wialntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wialntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wialntentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        // WIFI_STATE_CHANGED_ACTION and NETWORK_STATE_CHANGED_ACTION are sticky broadcasts, so the
        // receiver gets the latest values right after registering and fills the Wi-Fi labels at
        // once.
        registerReceiver(wifiStateReciever, wialntentFilter);

        safeUnregistercontrol(connectionStateReciever);
        IntentFilter ConnintentFilter = new IntentFilter();
        ConnintentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION is sticky as well, so the first WAN fetch can start as soon as this
        // registration happens on a connected device.
        registerReceiver(connectionStateReciever, ConnintentFilter);

        safeUnregistercontrol(bluetoothStateReciever);
        IntentFilter btintentFilter = new IntentFilter();
        btintentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        btintentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        btintentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        btintentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        btintentFilter.addAction(BluetoothAdapter.EXTRA_STATE);
        registerReceiver(bluetoothStateReciever, btintentFilter);

        safeUnregistercontrol(bluetoothDiscoveryReciver);
        IntentFilter btintentFilter2 = new IntentFilter();
        btintentFilter2.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        btintentFilter2.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        btintentFilter2.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        btintentFilter2.addAction(BluetoothDevice.ACTION_FOUND);
        btintentFilter2.addAction(BluetoothAdapter.EXTRA_STATE);
        registerReceiver(bluetoothDiscoveryReciver, btintentFilter2);

        // Any exception while getting the adapter or its state is treated as no Bluetooth.
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            AppBlueTooth = bluetoothAdapter;
            // getDefaultAdapter returns null on hardware without Bluetooth, which is shown as Not
            // Present.
            if (AppBlueTooth != null) {
                btStatus.setText("");
                btDevCnt.setText("");
                btDevices.setText("");
                btDevType.setText("");
                // ON and OFF go through fillBlueToothInfo, while the transitional states only set
                // the status text on the labels cleared just above.
                switch (AppBlueTooth.getState()) {
                    case BluetoothAdapter.STATE_ON:
                        fillBlueToothInfo(AppBlueTooth.isEnabled());
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        btStatus.setText("Turning On");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        fillBlueToothInfo(AppBlueTooth.isEnabled());
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        btStatus.setText("Turning Off");
                        break;
                    default:
                        break;

                }
            } else {
                btStatus.setText("Not Present");
                btDevCnt.setText("");
                btDevices.setText("");
                btDevType.setText("");
            }

        } catch (Exception e) {
            // Trace: btStatus is not yet "Not Present", so fillBlueToothInfo(false) writes "Off"
            // and clears the lists. The next line then overwrites "Off" with "Not Present".
            fillBlueToothInfo(false);
            btStatus.setText("Not Present");
            btDevCnt.setText("");
            btDevices.setText("");
            btDevType.setText("");
        }
        return true;
    }

    /**
     * When btOn is true, shows "On", the bonded-device count, and the names and types one per line
     * in the same order, so the two lists line up row by row. When false, clears the labels unless
     * the status is "Not Present", so an absent adapter is never relabelled Off. Always returns
     * true.
     */
    @SuppressLint("MissingPermission")
    private boolean fillBlueToothInfo(boolean btOn) {
        if (btOn) {
                String BlueToothDevTypes = "";
                String BluetoothDevs = "";
                btStatus.setText("On");
                Set<BluetoothDevice> pairedDevices = AppBlueTooth.getBondedDevices();
                btDevCnt.setText(String.format(Locale.getDefault(), "%d", pairedDevices.size()));
                List<String> s = new ArrayList<>(pairedDevices.size());
                List<String> t = new ArrayList<>(pairedDevices.size());

                for (BluetoothDevice bt : pairedDevices) {
                    String curDevType = bt.getBluetoothClass().toString();
                    // BluetoothClass.toString() gives the class as hex text. Five specific values
                    // map to readable labels, and any other value is shown as that hex text.
                    switch (curDevType) {
                        case "240404":
                            t.add("Audio Device");
                            break;
                        case "1a0114":
                            t.add("Tablet/Handheld");
                            break;
                        case "2010c":
                            t.add("Computer");
                            break;
                        case "1f00":
                            t.add("Scanner / Comport");
                            break;
                        case "40680":
                            t.add("Printer");
                            break;
                        default:
                            t.add(curDevType);
                            break;
                    }
                    // The name is added in the same iteration as its type, keeping s and t
                    // index-aligned.
                    s.add(bt.getName());
                }
                // Every entry gets a trailing CRLF, so the text ends with a line break; an empty
                // bonded set gives empty labels and a count of 0.
                for (String bts : s) {
                    BluetoothDevs += bts + "\r\n";
                }
                for (String btTypes : t) {
                    BlueToothDevTypes += btTypes + "\r\n";
                }
                btDevices.setText(BluetoothDevs);
                btDevType.setText(BlueToothDevTypes);
            } else {
                if (!btStatus.getText().equals("Not Present")) {
                    btStatus.setText("Off");
                    btDevCnt.setText("");
                    btDevices.setText("");
                    btDevType.setText("");
                }
            }

        return true;
    }

    /**
     * WifiInfo stores the IPv4 address with the first octet in the lowest byte. Trace: 0x0501A8C0
     * yields C0=192, A8=168, 01=1 and 05=5, so 192.168.1.5. The 0xff masks drop the sign bits that
     * >> copies in for negative values.
     */
    private static String getIpAddress(WifiInfo mWifiInfo) {
        int ip = mWifiInfo.getIpAddress();
        return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
    }

    /**
     * doInBackground does the HTTP fetch off the UI thread, and onPostExecute runs on the UI
     * thread, where it is allowed to set the label.
     */
    private class DownloadWebPageTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            // Bodies of all the given URLs are joined without separators, and only one URL is
            // passed. After a failure the partial or empty text is still returned, so the WAN
            // label may end up blank.
            String response = "";
            for (String url : urls) {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                try {
                    HttpResponse execute = client.execute(httpGet);
                    InputStream content = execute.getEntity().getContent();

                    BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                    String s;
                    while ((s = buffer.readLine()) != null) {
                        response += s;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block shuts down each client's connection manager even when the
                    // request or the read fails.
                    client.getConnectionManager().shutdown();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            Spanned html = Html.fromHtml(result);
            aboutDevice.this.wlanWANip.setText(html.toString());
        }
    }

}
