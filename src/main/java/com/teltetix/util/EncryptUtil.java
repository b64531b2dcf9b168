/*
 * Encrypts text as UTF-8 under AES and returns it as Base64 on one line, and decrypts the same way
 * in reverse. Both go through run, which builds a cipher for the caller's transformation. The
 * key's UTF-8 bytes are used as the key, and their first 16 bytes as the IV, so both sides must
 * pass the same key and transformation.
 */
package com.teltetix.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the host-control session: text in, Base64 text on one line out, and back. The key's own
 * bytes serve as the IV.
 */
public class EncryptUtil {
    public static String EncryptAES(String text, String key, String transformation) {
        byte[] encrypted = run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), key, transformation);
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String DecryptAES(String base64, String key, String transformation) {
        byte[] decrypted = run(Cipher.DECRYPT_MODE, Base64.decode(base64, Base64.NO_WRAP), key, transformation);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] input, String key, String transformation) {
        try {
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance(transformation);
            // The key must come to 16, 24 or 32 UTF-8 bytes. A shorter key fails while the IV is
            // built, with an unwrapped IllegalArgumentException.
            cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes, 0, 16));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            // Wrong key lengths, unknown transformations and bad padding all come out as an
            // IllegalArgumentException that names the transformation.
            throw new IllegalArgumentException("AES " + transformation + " failed", e);
        }
    }
}
