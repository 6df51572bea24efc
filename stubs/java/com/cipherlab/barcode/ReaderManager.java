package com.cipherlab.barcode;

import android.content.Context;

import com.cipherlab.barcode.decoder.Decoders;
import com.cipherlab.barcode.decoderparams.NotificationParams;
import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;
import com.cipherlab.barcode.decoderparams.UserPreference;

/**
 * Stand-in for the CipherLab reader SDK's ReaderManager (the SDK is not served): it keeps the
 * settings it is given. On a CipherLab device the reader service sends each scan as the broadcast
 * "com.cipherlab.barcodebaseapi.PASS_DATA_2_APP" with extra "Decoder_Data"; here nothing scans.
 */
public class ReaderManager {
	private static ReaderManager instance;
	private Context context;
	private ReaderOutputConfiguration outputConfiguration;
	private NotificationParams notificationParams;
	private UserPreference userPreference;
	private Decoders decoders;

	private ReaderManager(Context context) {
		this.context = context;
	}

	public static ReaderManager InitInstance(Context context) {
		if (instance == null || instance.context != context) instance = new ReaderManager(context);
		return instance;
	}

	public void Set_ReaderOutputConfiguration(ReaderOutputConfiguration configuration) { outputConfiguration = configuration; }
	public void Set_NotificationParams(NotificationParams params) { notificationParams = params; }
	public void Set_UserPreferences(UserPreference preference) { userPreference = preference; }
	public void Set_Decoders_Status(Decoders decoders) { this.decoders = decoders; }

	public void Release() {
		if (instance == this) instance = null;
	}
}
