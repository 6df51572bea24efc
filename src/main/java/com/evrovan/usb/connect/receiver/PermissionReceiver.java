/*
 * Turns USB broadcasts into calls on one registered UsbAccessoryListener. A permission broadcast
 * whose granted flag is true passes its accessory on, and an accessory-detached broadcast becomes
 * a detach call; without a listener both are dropped.
 */
package com.evrovan.usb.connect.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

/**
 * 获取 USB 权限接收器
 * 
 */
public class PermissionReceiver extends BroadcastReceiver {

    /**
     * Null until setAccessoryListener is called, and both callback paths check for null, so
     * earlier broadcasts have no effect.
     */
    private UsbAccessoryListener accessoryListener = null;

    /**
     * 处理USB权限，给应用程序发送附件设备
     * @param intent
     */
    private void handlePermission(Intent intent) {
        synchronized (this) {
            UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
            // A missing granted extra counts as denied, and a denial calls nothing; the accessory
            // is passed on unchecked, so it may be null.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {// 允许获取权限

                if (accessoryListener != null) {
                    accessoryListener.onAccessoryPermission(accessory);
                }
            }
        }
    }

    public void setAccessoryListener(UsbAccessoryListener accessoryListener) {
        this.accessoryListener = accessoryListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The constant is compared against the action, so a null or unknown action matches neither
        // branch and is ignored.
        if ("com.gs.USB_PERMISSION".equals(action)) {// 接收 USB 设备权限的广播
            handlePermission(intent);
        } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {// 拔出 USB
            // 设备
            if (accessoryListener != null) {
                accessoryListener.onAccessoryDetached();
            }
        }
    }
    
}
