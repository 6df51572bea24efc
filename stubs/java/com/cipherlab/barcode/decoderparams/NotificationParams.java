package com.cipherlab.barcode.decoderparams;

import com.cipherlab.barcode.decoder.BeepType;
import com.cipherlab.barcode.decoder.Enable_State;

/** Stand-in for the CipherLab SDK's scan feedback settings (the fields this app sets). */
public class NotificationParams {
	public BeepType ReaderBeep;
	public Enable_State enableVibrator;
	public int vibrationCounter;
}
