package com.elveRel.Data;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Column encryption of the local database. Encrypted keys are compared in SQL, so the same text
 * always gives the same Base64 text (AES/ECB). The keys switch it: while no key is set, values
 * pass through unchanged. Decryption uses the encrypt key when no decrypt key of its own is set,
 * and a cipher that was cleared is made again on its next use.
 */
public class Encrypt {
	private static final String ALGORITHM = "AES/ECB/PKCS5Padding";
	private static Cipher encryptCipher = null;
	private static Cipher decryptCipher = null;
	private static SecretKeySpec encryptKey = null;
	private static SecretKeySpec decryptKey = null;
	private static String imei = null;

	/**
	 * The key is made from the device id, so the stored values belong to this device.
	 */
	public static void initializeCipher(Context context) {
		try {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (imei == null) imei = "";
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(("sales" + imei).getBytes("UTF-8"));
			encryptKey = new SecretKeySpec(digest, 0, 16, "AES");
			decryptKey = encryptKey;
		} catch (Exception e) {
			encryptKey = null;
			decryptKey = null;
		}
	}

	public static String getIMEI() { return imei; }

	public static Cipher getEncryptCipher() { return encryptCipher; }
	public static void setEncryptCipher(Cipher c) { encryptCipher = c; }
	public static void setDecryptCipher(Cipher c) { decryptCipher = c; }
	public static SecretKeySpec getEncryptKey() { return encryptKey; }
	public static void setEncryptKey(SecretKeySpec k) { encryptKey = k; }
	public static void setDecryptKey(SecretKeySpec k) { decryptKey = k; }

	public static synchronized String encrypt(String value) {
		if (value == null || encryptKey == null) return value;
		try {
			if (encryptCipher == null) encryptCipher = Cipher.getInstance(ALGORITHM);
			encryptCipher.init(Cipher.ENCRYPT_MODE, encryptKey);
			return Base64.encodeToString(encryptCipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * Text that is not in the encrypted form, such as a value stored before encryption was on,
	 * comes back unchanged.
	 */
	public static synchronized String decrypt(String value) {
		SecretKeySpec key = decryptKey != null ? decryptKey : encryptKey;
		if (value == null || key == null) return value;
		try {
			if (decryptCipher == null) decryptCipher = Cipher.getInstance(ALGORITHM);
			decryptCipher.init(Cipher.DECRYPT_MODE, key);
			return new String(decryptCipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
