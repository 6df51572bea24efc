package com.evrovan;

import android.content.Intent;

/**
 * Builds the intent that the connection notice opens (NotificationThread).
 */
public interface OnNotifyIntentCaller {
	Intent build(Intent intent);
}
