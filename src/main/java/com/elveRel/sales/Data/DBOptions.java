/*
 * Keeps app settings as name/value rows in the "Options" table: each row's OptionsNum is the
 * setting name and its OptionsValue is stored through Encrypt.encrypt. A single filled instance is
 * cached in a static field, built on demand by options(). RefreshOptions() discards it, and
 * updateDB() saves, discards and rebuilds it. Typed getters read through value(), which decrypts,
 * and setters write through the put methods, which encrypt, with booleans kept as "1" or "0".
 * Reading a setting with no row adds an empty row for it to the table.
 */
package com.elveRel.sales.Data;

import com.elveRel.Data.DataRow;
import com.elveRel.Data.DataRows;
import com.elveRel.Data.DataTable;
import com.elveRel.Data.Encrypt;
import com.elveRel.Data.Filter;

import java.util.Map;

public class DBOptions extends DataTable {
	/**
	 * Cached instance shared by all static helpers; null until options() first runs and again
	 * after RefreshOptions().
	 */
	private static DBOptions _options = null;
	/**
	 * Setting names accepted when updateOptionsFromPrefs runs with restoreFiles true; names are
	 * matched case-insensitively.
	 */
	public final String[] saveFields = new String[] { "QtyDecimals",
			"SalesTax", "InvoiceNum", "InvoiceType", "AutoBackup",
			"SignatureRequired", "SalesOrderNum", "EstimateNum", "UseSwiper",
			"ShortInvoice", "HideCustBalances", "HideInvCosts" };

	/**
	 * Loads every entry of an already encrypted map with no whitelist, sets bMobile to the literal
	 * "bMobile", then saves. updateDB clears and replaces the cached instance, so callers holding
	 * an older reference should call options() again.
	 */
	public void importSPMaps(Map<String, ?> sp) {
		updateOptionsFromPrefs(sp, false, true);
		setbMobile("bMobile");
		updateDB();
	}

	/**
	 * For each entry it takes toString(), optionally decrypts, optionally drops names missing from
	 * saveFields, maps true/false to "1"/"0", then re-encrypts into the row. An entry that throws,
	 * for example one with a null value, is skipped without stopping the loop. Nothing is
	 * persisted until updateDB.
	 */
	public void updateOptionsFromPrefs(Map<String, ?> sp, boolean restoreFiles,
			boolean decrypt) {
		if (sp != null) {
			for (String k : sp.keySet()) {
				try {
					String val = sp.get(k).toString();
					if (decrypt)
						val = Encrypt.decrypt(val);
					// only the whitelisted fields are restored
					if (restoreFiles) {
						boolean ok = false;
						for (String s : saveFields) {
							if (k.equalsIgnoreCase(s))
								ok = true;
						}
						if (!ok)
							continue;
					}
					// Normalised so valueBoolean, which only accepts "1", reads imported flags:
					// "TRUE" becomes "1" and "False" becomes "0".
					if (val.equalsIgnoreCase("true"))
						val = "1";
					else if (val.equalsIgnoreCase("false"))
						val = "0";
					// getRow adds a row when the name is new, so any key in the map becomes a
					// setting.
					getRow(k).putString("OptionsValue", Encrypt.encrypt(val));
				} catch (Exception e) {
				}
			}
		}
	}

    /**
     * Saves through the superclass, then drops and refills the cache so later options() calls
     * reflect stored rows. It returns true whatever the superclass returned.
     */
    @Override
    public boolean updateDB() {
    	super.updateDB();
    	
		RefreshOptions();
    	options();
    	return true;
    }
    /**
     * Clears the cached table's rows before dropping it; the next options() call reads the table
     * again.
     */
    public static void RefreshOptions() {
    	
        if (_options != null) {
        	_options.clear();
        	_options = null;
        }
    }
    /**
     * Creates and fills the instance only when none is cached, so repeated calls return the same
     * object until RefreshOptions().
     */
    public static DBOptions options() {
        if (_options == null) {
            _options = new DBOptions();
            _options.fill();
        }
        return _options;
    }
    /**
     * Private, so instances come from options() within this class.
     */
    private DBOptions() { super("Options"); }
	/**
	 * Reloads from storage, then rewrites every active row's value as encrypt(decrypt(value)),
	 * putting it into the form Encrypt.encrypt currently produces.
	 */
	public static void updateEncryption() {
		RefreshOptions();
		for (DataRow r : options().getRows().getActive()) {
			r.putString("OptionsValue", 
					Encrypt.encrypt(Encrypt.decrypt(r.getString("OptionsValue", ""))));
		}
	}
	
	
	
	/**
	 * Row type for this table, keyed by OptionsID; the setters return this so calls can be
	 * chained, as createNewRow does.
	 */
	public static class RowOptions extends DataRow {
		public RowOptions() {
			super("OptionsID");
		}
		public RowOptions setNum(String num) {
			putString("OptionsNum", num);
			return this;
		}
		public String getNum() {
			return getString("OptionsNum", "");
		}
		
		public RowOptions setValue(String value) {
			putString("OptionsValue", value);
			return this;
		}
		/**
		 * Returns the stored string as is, without decrypting, unlike DBOptions.value.
		 */
		public String getValue(String def) {
			return getString("OptionsValue", def);
		}
	}

	/**
	 * New row carries only its name; OptionsValue stays unset until a put method or import writes
	 * it.
	 */
	public DataRow createNewRow(String id) {
		return new RowOptions().setNum(id);
	}

	public String value(String key) { return value(key, ""); }
	/**
	 * Returns the first row whose OptionsNum equals key, so a duplicate name resolves to the
	 * earlier row. Otherwise it appends a fresh row and returns it, which means every lookup
	 * yields a row.
	 */
	public DataRow getRow(String key) {
		DataRows rows = getRows().select(new Filter("OptionsNum", Filter.operator.equal, Filter.fieldType.ftString, key));
		if (rows.size() > 0)
			return rows.item(0);
		
		DataRow r = createNewRow(key);
		getRows().add(r);
		return r;
	}
	/**
	 * The default is encrypted before it is used as the fallback, so a stored value and a default
	 * both pass through the same decrypt. For example, an unset InvoiceNum yields
	 * encrypt("000000"), which is then decrypted.
	 */
	public String value(String key, String def) {
		return Encrypt.decrypt(getRow(key).getString("OptionsValue", Encrypt.encrypt(def)));
	}
	/**
	 * Only "1" (case-insensitive) is true; "true", "0" or empty give false, so defaults must be
	 * passed as "1" or "0".
	 */
	public boolean valueBoolean(String key, String def) { 
		return value(key, def).equalsIgnoreCase("1");
	}
	/**
	 * Any unparseable result gives 0, not the default: a stored "abc" returns 0 even with def "1".
	 */
	public int valueInt(String key, String def) {
		String s = value(key, def);
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * Same fallback as valueInt: a stored value or default that does not parse as a long gives 0.
	 */
	public long valueLong(String key, String def) {
		String s = value(key, def);
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * Same fallback as valueInt: a stored value or default that does not parse as a double gives
	 * 0.
	 */
	public double valueDouble(String key, String def) {
		String s = value(key, def);
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Each put method turns the value into text and encrypts it into the row; putBoolean writes
	 * "1"/"0" to match valueBoolean.
	 */
	public void putString(String key, String val) { getRow(key).putString("OptionsValue", Encrypt.encrypt(val)); }
	public void putDouble(String key, double val) { getRow(key).putString("OptionsValue", Encrypt.encrypt(Double.toString(val))); }
	public void putInt(String key, int val) { getRow(key).putString("OptionsValue", Encrypt.encrypt(Integer.toString(val))); }
	public void putLong(String key, long val) { getRow(key).putString("OptionsValue", Encrypt.encrypt(Long.toString(val))); }
	public void putBoolean(String key, boolean val) { getRow(key).putString("OptionsValue", Encrypt.encrypt(val ? "1" : "0")); }

	/**
	 * Default equals the key name, the same literal that importSPMaps stores.
	 */
	public String getbMobile() { return value("bMobile", "bMobile"); }
	public void setbMobile(String s) { putString("bMobile", s); }
	public String getCompanyName() { return value("CompanyName", ""); }
	public void setCompanyName(String val) { putString("CompanyName", val); }
	public String getCompanyAddr1() { return value("CompanyAddr1", ""); }
	public void setCompanyAddr1(String val) { putString("CompanyAddr1", val); }
	public String getCompanyAddr2() { return value("CompanyAddr2", ""); }
	public void setCompanyAddr2(String val) { putString("CompanyAddr2", val); }
	public String getCompanyCity() { return value("CompanyCity", ""); }
	public void setCompanyCity(String val) { putString("CompanyCity", val); }

	public String getCompanyState() { return value("CompanyState", ""); }
	public void setCompanyState(String val) { putString("CompanyState", val); }
	public String getCompanyZip() { return value("CompanyZip", ""); }
	public void setCompanyZip(String val) { putString("CompanyZip", val); }
	public String getCompanyPhone1() { return value("CompanyPhone1", ""); }
	public void setCompanyPhone1(String val) { putString("CompanyPhone1", val); }
	public String getCompanyPhone2() { return value("CompanyPhone2", ""); }
	public void setCompanyPhone2(String val) { putString("CompanyPhone2", val); }
	public String getCompanyPhone3() { return value("CompanyPhone3", ""); }
	public void setCompanyPhone3(String val) { putString("CompanyPhone3", val); }
	public String getCompanyWeb() { return value("CompanyWeb", ""); }
	public void setCompanyWeb(String val) { putString("CompanyWeb", val); }
	public String getCompanyFootnote() { return value("CompanyFootnote", ""); }
	public void setCompanyFootnote(String val) { putString("CompanyFootnote", val); }
	public String getCompanyEmail() { return value("CompanyEmail", ""); }
	public String getCCEmail() { return value("CCEmail", ""); }
	public void setCompanyEmail(String val) { putString("CompanyEmail", val); }
	public void setCCEmail(String val) { putString("CCEmail", val); }
	public boolean getCompanyEmailCopy() { return valueBoolean("CompanyEmailCopy", "0"); }
	public boolean getCCEmailCopy() { return valueBoolean("CCEmailCopy", "0"); }
	public void setCompanyEmailCopy(boolean val) { putBoolean("CompanyEmailCopy", val); }
	public void setCCEmailCopy(boolean val) { putBoolean("CCEmailCopy", val); }
	/**
	 * Default "0.00" parses to 0.0.
	 */
	public double getSalesTax() { return valueDouble("SalesTax", "0.00"); }
	public void setSalesTax(double val) { putDouble("SalesTax", val); }
	public String getInvoiceNum() { return value("InvoiceNum", "000000"); }
	public void setInvoiceNum(String val) { putString("InvoiceNum", val); }
	public String getSalesOrderNum() { return value("SalesOrderNum", "000000"); }
	public void setSalesOrderNum(String val) { putString("SalesOrderNum", val); }
	public String getEstimateNum() { return value("EstimateNum", "000000"); }
	public void setEstimateNum(String val) { putString("EstimateNum", val); }
	public int getQtyDecimals() { return valueInt("QtyDecimals", "1"); }
	public void setQtyDecimals(int val) { putInt("QtyDecimals", val); }
	public boolean getSignatureRequired() { return valueBoolean("SignatureRequired", "0"); }
	public void setSignatureRequired(boolean val) { putBoolean("SignatureRequired", val); }
	public String getEmailProgram() { return value("EmailProgram", ""); }
	public void setEmailProgram(String val) { putString("EmailProgram", val); }
	public String getEmailClass() { return value("EmailClass", ""); }
	public void setEmailClass(String val) { putString("EmailClass", val); }
	public String getEmailSubject() { return value("EmailSubject", "Invoice"); }
	public void setEmailSubject(String val) { putString("EmailSubject", val); }
	
	public String getEmailBody() { return value("EmailBody", ""); }
	public void setEmailBody(String val) { putString("EmailBody", val); }
	
	/**
	 * No default given, so an unset SalesID reads as an empty string.
	 */
	public String getSalesID() { return value("SalesID"); }
	public void setSalesID(String val) { putString("SalesID", val); }
	public String getInvoiceToken() { return value("InvoiceToken", ""); }
	public void setInvoiceToken(String val) { putString("InvoiceToken", val); }
	public boolean getUseSwiper() { return valueBoolean("UseSwiper", "0"); }
	public void setUseSwiper(boolean val) { putBoolean("UseSwiper", val); }
	/**
	 * Stored under "HideCustBalances", the name listed in saveFields, not the method's longer
	 * name.
	 */
	public boolean getHideCustomerBalances() { return valueBoolean("HideCustBalances", "0"); }
	public void setHideCustomerBalances(boolean val) { putBoolean("HideCustBalances", val); }
	public boolean getHideInvCosts() { return valueBoolean("HideInvCosts", "0"); }
	public void setHideInvCosts(boolean val) { putBoolean("HideInvCosts", val); }
	
	public String getMWName() { return value("MWName", ""); }
	public void setMWName(String val) { putString("MWName", val); }
	public String getMWKey() { return value("MWKey", ""); }
	public void setMWKey(String val) { putString("MWKey", val); }
	public String getMWSiteID() { return value("MWSiteID", ""); }
	public void setMWSiteID(String val) { putString("MWSiteID", val); }	
	public String getMWServiceURL() { return value("MWServiceURL", ""); }
	public void setMWServiceURL(String val) { putString("MWServiceURL", val); }	
	
	public String getRegisterNumber() { return value("RegisterNumber"); }
	public void setRegisterNumber(String val) { putString("RegisterNumber", val); }	
	public String getLogo() { return value("Logo", ""); }
	public void setLogo(String val) { putString("Logo", val); }
	/**
	 * Backup is on ("1") when never set.
	 */
	public boolean getAutoBackup() { return valueBoolean("AutoBackup", "1"); }
	public void setAutoBackup(boolean val) { putBoolean("AutoBackup", val); }
	
	public String getBTDeviceName() { return value("BTDeviceName", ""); }
	public void setBTDeviceName(String val) { putString("BTDeviceName", val); }	
	public String getBTDeviceAddress() { return value("BTDeviceAddress", ""); }
	public void setBTDeviceAddress(String val) { putString("BTDeviceAddress", val); }	
	public String getBTDeviceType() { return value("BTDeviceType", ""); }
	public void setBTDeviceType(String val) { putString("BTDeviceType", val); }
	public int getPrinterCopies() { return valueInt("PrinterCopies", "1"); }
	public void setPrinterCopies(int val) { putInt("PrinterCopies", val); }	
	
	
	public String getBetaCode() { return value("BetaCode", ""); }
	public void setBetaCode(String val) { putString("BetaCode", val); }	


	public String getBmobileSalesUrl() { return value("MyBmobileURL","https://portal.example"); }
	public void setBmobileSalesUrl(String val) { putString("MyBmobileURL", val); }	
	
	public String getLastSyncCompany() { return value("LastSyncCompany", ""); }
	public void setLastSyncCompany(String val) { putString("LastSyncCompany", val); }
	
	public boolean getSyncNoIpp() { return valueBoolean("SyncNoIpp", "0"); }
	public void setSyncNoIpp(boolean val) { putBoolean("SyncNoIpp", val); }
	public String getSyncServer() { return value("SyncServer", ""); }
	public void setSyncServer(String val) { putString("SyncServer", val); }
	/**
	 * Port 49151 is used when nothing is stored or the stored text is not a number.
	 */
	public int getSyncPort() { return valueInt("SyncPort", "49151"); }
	public void setSyncPort(int val) { putInt("SyncPort", val); }
	public String getQBCountry() { return value("QBCountry"); }
	public void setQBCountry(String val) { putString("QBCountry", val); }
	/**
	 * Stored under "isQBOnline".
	 */
	public boolean getIsQBO() { return valueBoolean("isQBOnline", "0"); }
	public void setIsQBO(boolean val) { putBoolean("isQBOnline", val); }
	/**
	 * Stored under "loginExpire"; it reads 0 when unset or unparseable.
	 */
	public long getLoginExpireDate() { return valueLong("loginExpire", "0"); }
	public void setLoginExpireDate(long val) { putLong("loginExpire", val); }
	public String getQBUsername() { return value("QBUsername", ""); }
	public void setQBUsername(String val) { putString("QBUsername", val); }
	public String getQBPassword() { return value("QBPassword", ""); }
	public void setQBPassword(String val) { putString("QBPassword", val); }

	public String getBubblingDriver() { return value("BubblingDriver", ""); }
	public void setBubblingDriver(String s) { putString("BubblingDriver", s); }
	
	/**
	 * Stored as "InvoiceType", one of the whitelisted saveFields names.
	 */
	public void setDefaultInvoiceType(int type) {putInt("InvoiceType", type);}
	public int getDefaultInvoiceType(){return valueInt("InvoiceType","0");}
	
	public boolean getShortInvoice() { return valueBoolean("ShortInvoice", "0"); }
	public void setShortInvoice(boolean b) { putBoolean("ShortInvoice", b); }

}
