/*
 * Encrypts strings with AES in CBC mode under a key hashed from a random salt plus a passphrase,
 * and reverses that for stored values. The public encrypt makes a fresh 24-byte salt and keeps it
 * in a static field. The private encrypt then reads that field to build the IV, so the two must
 * run in that order. Decrypt splits the salt back off the front of its input and rebuilds the key
 * and IV from it. Both directions share one static Cipher, which is initialised again on each
 * call.
 */
package com.elveRel.sales.Data;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{
  public static String encrypt(String value, String pass)
  {
    randomSalt = getRandomSalt(24);
    return encrypt((randomSalt + pass).getBytes(), value.getBytes());
  }
  
  /**
   * Hashes the salted password to a 32-byte digest, used whole as an AES-256 key; mode 1 passed to
   * init is encrypt mode. Any exception is swallowed and the method returns null.
   */
  private static String encrypt(byte[] password, byte[] value)
  {
    try
    {
      MessageDigest md = MessageDigest.getInstance("SHA256");
      byte[] digestOfPassword = md.digest(password);
      
      byte[] keyBytes = new byte[32];
      System.arraycopy(digestOfPassword, 0, keyBytes, 0, 32);
      
      SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
      if (cipher == null) {
        cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
      }
      IvParameterSpec IV = new IvParameterSpec(getIVFromSalt(randomSalt));
      cipher.init(1, key, IV);
      // Result is the Base64 salt followed by the Base64 cipher text
      return randomSalt + Base64.encodeToString(cipher.doFinal(value), 2);
    }
    catch (Exception localException) {}
    
    return null;
  }
  
  // The IV is taken from the first 16 bytes of the decoded salt
  private static byte[] getIVFromSalt(String salt)
  {
    byte[] data = Base64.decode(salt, 2);
    byte[] hva = new byte[16];
    System.arraycopy(data, 0, hva, 0, 16);
    return hva;
  }
  
  /**
   * With length 24, the random bytes Base64-encode with no padding or line breaks into exactly 32
   * characters, and decrypt depends on that fixed width.
   */
  private static String getRandomSalt(int length)
  {
    byte[] ba = new byte[length];
    new SecureRandom().nextBytes(ba);
    return Base64.encodeToString(ba, 2);
  }
  

  private static Cipher cipher = null;
  private static String randomSalt;
  
  /**
   * Decodes the text after the salt and runs the cipher in mode 2, decrypt mode; any exception
   * raised inside the try block gives null.
   */
  public static String decrypt(String value)
  {
    // The first 32 characters hold the Base64 salt of 24 bytes
    String randomSalt = value.substring(0, 32);
    String encryptedValue = value.substring(32);
    byte[] password = (randomSalt + "bMobileNow").getBytes();
    
    try
    {
      MessageDigest md = MessageDigest.getInstance("SHA256");
      byte[] digestOfPassword = md.digest(password);
      
      byte[] keyBytes = new byte[32];
      System.arraycopy(digestOfPassword, 0, keyBytes, 0, 32);
      
      SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
      if (cipher == null)
        cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
      byte[] dataToDecrypt = Base64.decode(encryptedValue, 2);
      IvParameterSpec IV = new IvParameterSpec(getIVFromSalt(randomSalt));
      cipher.init(2, key, IV);
      
      byte[] plainText = cipher.doFinal(dataToDecrypt);
      
      return new String(plainText);
    }
    catch (NoSuchAlgorithmException e)
    {
      return null;
    }
    catch (NoSuchPaddingException e)
    {
      return null;
    }
    catch (BadPaddingException e)
    {
      return null;
    }
    catch (Exception e) {
      return null;
    }
  }
}
