/*
 * Builds the signatures that go with backend requests. createAuthorizationCode joins the public
 * key, mobile number and timestamp with newlines and passes them to createHmacSha1Code.
 * createHmacSha1Code calls hmacSha1, which keys an HMAC-SHA1 with the private key and
 * Base64-encodes the digest, and then trims the last character. getCurrentTime supplies the
 * millisecond timestamp that callers both sign and send, so one call must feed both.
 */
package com.cylanix.backend;

import android.util.Base64;
import android.util.Log;

import com.cylanix.appps.AgiApppsData;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AgiBackendUtils
{
  private static final String TAG  = "agi_AgiBackendUtils";
  
  /**
   * Return the authorization code for the interactions with the backend
   */
  public static String createAuthorizationCode(AgiApppsData data, String mobile, String timeStamp)
  {
    // Whoever checks the code has to rebuild this exact string, so changing the field order or the
    // single newline separators changes every resulting code.
    String toSign = data.getPublicKey() + "\n" + mobile + "\n" + timeStamp;
    String privateKey = data.getPrivateKey();
    return createHmacSha1Code(toSign,privateKey);
  }
  
  /**
   * Return the HMAC SHA1 of the data, Base64 encoded, without its last char
   */
  public static String createHmacSha1Code(String data, String privateKey)
  {
    String code = "auhtorization code";
    
    try
    {
      code = hmacSha1(data, privateKey);
    }
    catch (NoSuchAlgorithmException e)
    {
      e.printStackTrace();
      Log.e(TAG, e.getMessage());
    }
    catch (InvalidKeyException e)
    {
      e.printStackTrace();
      Log.e(TAG, e.getMessage());
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
      Log.e(TAG, e.getMessage());
    }
    
    // Base64.DEFAULT ends its output with a newline: a 20-byte SHA-1 digest encodes to 28
    // characters plus that newline, and dropping the last of the 29 leaves the 28-character code.
    String cleaned = code.substring(0, code.length() -1); // deletes the trailing '\n' char
    
    return cleaned;
  }
  
  /**
   * Get the timestamp
   */
  public static long getCurrentTime() 
  {
    Calendar c = Calendar.getInstance();
    
    // To go straight to the UTC milliseconds...
    return c.getTime().getTime();
  }
  
  public static String hmacSha1(String value, String key)
      throws UnsupportedEncodingException, NoSuchAlgorithmException,
      InvalidKeyException
  {
    String type = "HmacSHA1";
    // getBytes with no charset argument uses the platform default charset, for the key here and
    // for the message below.
    SecretKeySpec secret = new SecretKeySpec(key.getBytes(), type);
    Mac mac = Mac.getInstance(type);
    mac.init(secret);
    byte[] digest = mac.doFinal(value.getBytes());
    return Base64.encodeToString(digest, Base64.DEFAULT);
  }
}
