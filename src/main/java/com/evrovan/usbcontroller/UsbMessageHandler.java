/*
 * Drops every message: dispatchMessage switches on msg.what with no cases.
 */
package com.evrovan.usbcontroller;

import android.os.Handler;
import android.os.Message;

class UsbMessageHandler extends Handler {

    @Override
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
        }
    }

}
