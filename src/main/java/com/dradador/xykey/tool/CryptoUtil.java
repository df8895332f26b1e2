/*
 * Encrypts and decrypts strings with AES using a key derived from a seed string. The key is the
 * first 16 characters of the seed's lowercase hex MD5, and their bytes form a 128-bit key.
 * Ciphertext is Base64 without line breaks, so decrypt accepts exactly what encrypt returns for
 * the same seed.
 */
package com.dradador.xykey.tool;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {


    public static String decrypt(String seed, String ciphertext) {
        // AES key: first 16 hex chars of the seed's MD5
        byte[] rawKey = md5(seed).substring(0, 16).getBytes();
        // Uses the same NO_WRAP flag as encrypt so that a value round-trips.
        byte[] enc = android.util.Base64.decode(ciphertext,Base64.NO_WRAP);
        byte[] result = decrypt(rawKey, enc);
        // Bytes become text in the platform default charset, the same charset encrypt used with
        // getBytes().
        return new String(result);
    }

    public static String encrypt(String seed, String cleartext) {
        // AES key: first 16 hex chars of the seed's MD5
        byte[] rawKey = md5(seed).substring(0, 16).getBytes();
        byte[] result = encrypt(rawKey, cleartext.getBytes());
        return new String(android.util.Base64.encode(result, Base64.NO_WRAP));
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(clear);
        } catch (Exception e) {
            // Any cipher failure, such as bad padding from a wrong seed, reaches the caller as the
            // original exception rather than a wrapped one.
            throw rethrow(e);
        }
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns the 16-byte MD5 digest as 32 lowercase hex characters.
     */
    public static String md5(String string) {
        String md5=null;
        try {
            byte[] bytes = string.getBytes();
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            byte[] digest = md.digest();
            md5 =  new String(toHex(digest));
            return md5;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    private static final String HEX = "0123456789abcdef";

    private static void appendHex(StringBuffer sb, byte b) {
        // Masking with 0xf after the shift keeps each nibble in the range 0 to 15 even for
        // negative bytes. For example, byte -1 gives "ff".
        sb.append(HEX.charAt((b >> 4) & 0xf)).append(HEX.charAt(b & 0xf));
    }

    public static String toHex(byte[] b) {
        // Null input gives an empty string instead of an exception.
        if (b == null) return "";
        int size = b.length;
        StringBuffer sb = new StringBuffer(size * 2);
        for (int i = 0; i < size; i++) {
            appendHex(sb, b[i]);
        }
        return sb.toString();
    }

    // Rethrows the original exception unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
