/*
 * Plain holder of public fields. Nothing in this class reads them.
 */
package com.cipherlab.barcode.decoderparams;

import com.cipherlab.barcode.decoder.Enable_State;
import com.cipherlab.barcode.decoder.InterCharacterGapSize;
import com.cipherlab.barcode.decoder.InverseType;
import com.cipherlab.barcode.decoder.RedundancyLevel;
import com.cipherlab.barcode.decoder.ScanAngleType;
import com.cipherlab.barcode.decoder.SecurityLevel;
import com.cipherlab.barcode.decoder.TransmitCodeIDType;
import com.cipherlab.barcode.decoder.TriggerType;

/** Stand-in for the CipherLab SDK's reader preferences (the fields this app sets). */
public class UserPreference {
	public int addonSecurityLevel;
	public Enable_State decodingAimingPattern;
	public Enable_State displayMode;
	public InterCharacterGapSize interCharGapSize;
	public int laserOnTime;
	public InverseType negativeBarcodes;
	public Enable_State pickListMode;
	public RedundancyLevel redundancyLevel;
	public ScanAngleType scanAngle;
	public SecurityLevel securityLevel;
	public int timeoutBetweenSameSymbol;
	public int timeoutPresentationMode;
	public TransmitCodeIDType transmitCodeIdChar;
	public TriggerType triggerMode;
}
