package com.cipherlab.barcode.decoderparams;

import com.cipherlab.barcode.decoder.Enable_State;
import com.cipherlab.barcode.decoder.KeyboardEmulationType;
import com.cipherlab.barcode.decoder.OutputEnterWay;

/** Stand-in for the CipherLab SDK's output settings (the fields this app sets). */
public class ReaderOutputConfiguration {
	public OutputEnterWay autoEnterWay;
	public Enable_State clearPreviousData;
	public KeyboardEmulationType enableKeyboardEmulation;
	public Enable_State showCodeLen;
	public Enable_State showCodeType;
	public String szCharsetName;
}
