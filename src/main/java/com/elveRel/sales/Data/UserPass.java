/*
 * Holds login details and turns them into a Base64-encoded, encrypted JSON payload; a null
 * hardware key falls back to the device's ANDROID_ID, or to an empty string when that is null too.
 */
package com.elveRel.sales.Data;

import android.content.Context;
import android.provider.Settings;

import android.util.Base64;

import org.json.JSONObject;

public class UserPass
{
    public String ident;
    public String user;
    public String pass;
    public String hardwareKey;
    public UserPass(Context context, String ident, String user, String pass, String hardwareKey) {
        this.ident = ident;
        this.user = user;
        this.pass = pass;
        this.hardwareKey = hardwareKey;

        if (hardwareKey == null) {
            this.hardwareKey = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (this.hardwareKey == null) this.hardwareKey = "";
        }
    }
    public String makeEncryptedJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("Company", ident);
            json.put("UserName", user);
            json.put("Password", pass);
            json.put("HardwareKey", hardwareKey);
            // Flag 2 is Base64.NO_WRAP, so the result has no line breaks; any failure while
            // building, encrypting or encoding returns null instead of throwing.
            return Base64.encodeToString(Crypto.encrypt(json.toString(), "ENCRYPTION_KEY_PLACEHOLDER").getBytes(), 2);
        }
        catch (Exception ex) {
            return null;
        }
    }
}
