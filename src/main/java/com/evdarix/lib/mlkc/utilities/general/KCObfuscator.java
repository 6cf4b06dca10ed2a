/*
 * Decrypts Base64 AES-CBC text, using the UTF-8 bytes of the given strings as key and iv, and
 * returns plain text or null. Every failure is logged and becomes null, from a missing argument to
 * a wrong key or bad padding, so callers cannot tell why decryption failed.
 */
package com.evdarix.lib.mlkc.utilities.general;

import android.util.Base64;

import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.utilities.logger.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads data stored by the former scheme: Base64 of AES/CBC/PKCS5Padding with the key and iv
 * given as text (their UTF-8 bytes).
 */
public final class KCObfuscator {

    private static final String TAG = KCObfuscator.class.getSimpleName();

    private KCObfuscator() {
    }

    /**
     * Null when the data cannot be decrypted with this key and iv.
     */
    @Nullable
    public static String decrypt(@Nullable String key, @Nullable String iv, @Nullable String data) {
        if (key == null || iv == null || data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key's UTF-8 bytes must number 16, 24 or 32 and the iv's 16; otherwise init
            // throws and the method returns null. Sixteen ASCII characters give a 128-bit key.
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            // Base64.DEFAULT accepts line breaks in the input. Invalid Base64 throws
            // IllegalArgumentException, which is caught below like a bad key.
            byte[] decrypted = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "Unable to decrypt data: " + e);
            return null;
        }
    }
}
