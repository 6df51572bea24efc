/*
 * Configures a CipherLab barcode reader through its ReaderManager. Any reader held from an earlier
 * call is released first, then a fresh instance is obtained, and output, notification, decoder and
 * user-preference settings are built and pushed to it. Output uses no keyboard emulation or
 * auto-enter. Vibration replaces the beep, postal symbologies are off and the other listed
 * symbologies are on. The single readerManager field is shared by the init and release methods, so
 * calling init again replaces the reader and reapplies every setting.
 */
package com.elveRel.Scan.Cipher;

import android.content.Context;

import com.cipherlab.barcode.ReaderManager;
import com.cipherlab.barcode.decoder.BeepType;
import com.cipherlab.barcode.decoder.Decoders;
import com.cipherlab.barcode.decoder.Enable_State;
import com.cipherlab.barcode.decoder.InterCharacterGapSize;
import com.cipherlab.barcode.decoder.InverseType;
import com.cipherlab.barcode.decoder.KeyboardEmulationType;
import com.cipherlab.barcode.decoder.OutputEnterWay;
import com.cipherlab.barcode.decoder.RedundancyLevel;
import com.cipherlab.barcode.decoder.ScanAngleType;
import com.cipherlab.barcode.decoder.SecurityLevel;
import com.cipherlab.barcode.decoder.TransmitCodeIDType;
import com.cipherlab.barcode.decoder.TriggerType;
import com.cipherlab.barcode.decoderparams.NotificationParams;
import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;
import com.cipherlab.barcode.decoderparams.UserPreference;

public class ScannerEngine
{
   /**
    * Holds the reader from the latest init call; it is null until the first call and is released
    * at the start of the next one.
    */
   private ReaderManager readerManager;
   
   /*
    * Cipherlab
    */
   public boolean CipherLabsInitScanner(Context activity) 
   {
	  // Releasing first means a reader from an earlier call is let go before a new instance
	  // replaces it. On the very first call readerManager is still null, and the empty catch in
	  // the release method absorbs the resulting exception.
	  CipherLabsRelease();
	  
	  readerManager = ReaderManager.InitInstance(activity);
		
	  // Output settings: no emulated keystrokes, no appended Enter, no length or code-type prefix,
	  // earlier data cleared, and text handled in the windows-1252 charset.
	  final ReaderOutputConfiguration cipherLabOutputConfiguration = new ReaderOutputConfiguration(); 
      cipherLabOutputConfiguration.enableKeyboardEmulation = KeyboardEmulationType.None; // USB KEYBOARD MODE
      cipherLabOutputConfiguration.autoEnterWay = OutputEnterWay.Disable; //  ENTER TYPE
      cipherLabOutputConfiguration.showCodeLen = Enable_State.FALSE; // SHOW CODE DATA LENGTH
      cipherLabOutputConfiguration.showCodeType = Enable_State.FALSE; // SHOW CODE TYPE
      cipherLabOutputConfiguration.clearPreviousData = Enable_State.TRUE; // AUTO CLEAR OLD DATA
      cipherLabOutputConfiguration.szCharsetName = "windows-1252"; // OUTPUT CHARACTER

	  // Notifications use the vibrator with a counter of 1 while the reader beep is muted.
	  final NotificationParams n = new NotificationParams();      
	  n.enableVibrator = Enable_State.TRUE;
      n.vibrationCounter=1;
      n.ReaderBeep = BeepType.Mute;

      // Every postal symbology and the DataBar-to-UPC/EAN option are switched off; every other
      // symbology set here is switched on.
      final Decoders cipherLabsDecoder = new Decoders(); 
      cipherLabsDecoder.enableAustrailianPostal = Enable_State.FALSE;
      cipherLabsDecoder.enableJapanPostal = Enable_State.FALSE;
      cipherLabsDecoder.enableDutchPostal = Enable_State.FALSE;
      cipherLabsDecoder.enableUKPostal = Enable_State.FALSE;
      cipherLabsDecoder.enableUSPostnet = Enable_State.FALSE;
      cipherLabsDecoder.enableUSPSPostal = Enable_State.FALSE;
      cipherLabsDecoder.enableUPUFICSPostal = Enable_State.FALSE;
      cipherLabsDecoder.enableUSPlanet = Enable_State.FALSE;
      cipherLabsDecoder.enableAztec = Enable_State.TRUE;
      cipherLabsDecoder.enableDataMatrix = Enable_State.TRUE;
      cipherLabsDecoder.enableQRcode = Enable_State.TRUE;
      cipherLabsDecoder.enableMicroQR = Enable_State.TRUE;
      cipherLabsDecoder.enableMaxiCode = Enable_State.TRUE;
      cipherLabsDecoder.enableCompositeCC_AB = Enable_State.TRUE;
      cipherLabsDecoder.enableCompositeCC_C = Enable_State.TRUE;
      cipherLabsDecoder.enableCompositeTlc39 = Enable_State.TRUE;
      cipherLabsDecoder.enablePDF417 = Enable_State.TRUE;
      cipherLabsDecoder.enableGs1DatabarToUpcEan = Enable_State.FALSE;        
      cipherLabsDecoder.enableMicroPDF417 = Enable_State.TRUE;
      cipherLabsDecoder.enableChinese2Of5 = Enable_State.TRUE;
      cipherLabsDecoder.enableCodabar = Enable_State.TRUE;
      cipherLabsDecoder.enableCode128 = Enable_State.TRUE;
      cipherLabsDecoder.enableCode11 = Enable_State.TRUE;
      cipherLabsDecoder.enableCode39 = Enable_State.TRUE;
      cipherLabsDecoder.enableCode93 = Enable_State.TRUE;
      cipherLabsDecoder.enableEanJan8 = Enable_State.TRUE;
      cipherLabsDecoder.enableEanJan13 = Enable_State.TRUE;
      cipherLabsDecoder.enableGs1DataBar14 = Enable_State.TRUE;
      cipherLabsDecoder.enableGs1DataBarExpanded = Enable_State.TRUE;
      cipherLabsDecoder.enableGs1DataBarLimited = Enable_State.TRUE;
      cipherLabsDecoder.enableGs1128 = Enable_State.TRUE;
      cipherLabsDecoder.enableIndustrial2Of5 = Enable_State.TRUE;        
      cipherLabsDecoder.enableInterleaved2Of5 = Enable_State.TRUE;
      cipherLabsDecoder.enableIsbt128 = Enable_State.TRUE;
      cipherLabsDecoder.enableKorean3Of5 = Enable_State.TRUE;
      cipherLabsDecoder.enableMatrix2Of5 = Enable_State.TRUE;
      cipherLabsDecoder.enableMsi = Enable_State.TRUE;
      cipherLabsDecoder.enableTriopticCode39 = Enable_State.TRUE;
      cipherLabsDecoder.enableUccCoupon = Enable_State.TRUE;
      cipherLabsDecoder.enableUpcA = Enable_State.TRUE;
      cipherLabsDecoder.enableUpcE = Enable_State.TRUE;
      cipherLabsDecoder.enableUpcE1 = Enable_State.TRUE;
      
      // Selects level trigger mode, a wide scan angle, automatic detection of negative barcodes,
      // redundancy level one and security level zero; the numeric fields are passed to the library
      // as written.
      final UserPreference cipherLabsUserPreferences = new UserPreference();
      cipherLabsUserPreferences.addonSecurityLevel = 10;
      cipherLabsUserPreferences.decodingAimingPattern = Enable_State.TRUE;
      cipherLabsUserPreferences.displayMode = Enable_State.FALSE;
      cipherLabsUserPreferences.interCharGapSize = InterCharacterGapSize.Normal;
      cipherLabsUserPreferences.laserOnTime = 3000;
	   cipherLabsUserPreferences.negativeBarcodes = InverseType.AutoDetect;
      cipherLabsUserPreferences.pickListMode = Enable_State.FALSE;
      cipherLabsUserPreferences.redundancyLevel = RedundancyLevel.One;
      cipherLabsUserPreferences.scanAngle = ScanAngleType.Wide;
      cipherLabsUserPreferences.securityLevel = SecurityLevel.Zero;
      cipherLabsUserPreferences.timeoutBetweenSameSymbol = 1000;
      cipherLabsUserPreferences.timeoutPresentationMode = 900000;
      cipherLabsUserPreferences.transmitCodeIdChar = TransmitCodeIDType.None;
      cipherLabsUserPreferences.triggerMode = TriggerType.LevelMode;		

      // None of the objects built above reaches the reader until these calls hand them to the
      // current readerManager, with the decoder states sent last.
      readerManager.Set_ReaderOutputConfiguration(cipherLabOutputConfiguration);
      readerManager.Set_NotificationParams(n);
      readerManager.Set_UserPreferences(cipherLabsUserPreferences); 		
      
	  readerManager.Set_Decoders_Status(cipherLabsDecoder);
	  
	  // Returns true unconditionally; nothing returned by the Set_ calls is examined.
	  return true;
   }
   
   
   /**
    * Releases the current reader and ignores any exception, including the one raised when
    * readerManager is still null. It returns true in every case and leaves the field pointing at
    * the released instance.
    */
   private boolean CipherLabsRelease()
   {
	   try
	   {
		   readerManager.Release();
	   }
	   catch (Exception ex)
	   {
	   }
	   
	   return true;
   }
}
