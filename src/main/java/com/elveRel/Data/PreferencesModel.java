/*
 * Holds settings as public fields with no behavior of its own; other code reads and assigns them
 * directly.
 */
package com.elveRel.Data;

import java.util.ArrayList;

public class PreferencesModel {
    public boolean fromSave =false;

    /**
     * Starts as an empty string rather than null.
     */
    public String liscenceText ="";
    /**
     * Starts as an empty, non-null list, so callers can add codes without a null check.
     */
    public ArrayList<String> featureCodes = new ArrayList<>();
    
    /**
     * Numeric fields start at 0 until assigned.
     */
    public long routeID;
    public long salesrepID;
    public long truckID;
    public long shiftID;
    public long routeDate;
    public long routeStartTime;

    /**
     * Every boolean switch starts false, so each option is off until set.
     */
    public boolean easyKeyboard;
    public boolean canPrint;
    public boolean autoBkup;
    public boolean sendInvoices;
    public boolean sendPresales;
    public boolean sendPayments;
    public boolean sendQuotes;
    public boolean sendForecasts;
    public boolean sendCallNotes;
    public int invHistDayOfWeek;

    /**
     * Text fields other than liscenceText start null, so readers must allow for null before use.
     */
    public String MDPName;
    public String EODName;
    public String SODName;

    public String loadAdjustPassword;

    public boolean dumpPrinterBytes;
    public boolean logMemory;
    public boolean tabletDisplay;

    public String emailCC;
    public String emailSubject;
    public String emailBody;
    public boolean emailSend;
    public String emailSW;
    public boolean AutoSaveInvoice;
    public boolean DisableSaveSend;

    public String btDeviceName;
    public String btDeviceAddr;
    public String btDeviceType;

    public String routeNum;
    public String salesRepNum;
    public String shiftNum;
    
    public String encryptedLicense;
    public boolean isTemporary;
    public long demoDate;
    public String routePassword;
    
    public String wsName;
    public String webCompany;
    public String webPassword;
    public String webUser;
    public int webTimeout;
    public String webService;
    public String webService2;

    public String customCode;
    public String lastSyncDate;
}
