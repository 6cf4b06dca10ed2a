/*
 * Encrypts and decrypts strings with AES-GCM under one key per install. getKey reads that key from
 * private SharedPreferences, or creates and stores it, under a lock shared by every instance.
 * encryptData draws a fresh 12-byte iv on each call and puts it in front of the ciphertext and
 * tag, then Base64-encodes the whole without line breaks. decryptData splits that same layout
 * apart again. The first call on a fresh install creates the key. If the stored key is lost,
 * nothing encrypted earlier can be decrypted.
 */
package com.evdarix.lib.mlkc.utilities.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of data kept on the device (the member password): AES-GCM with a key
 * generated once per install and kept in the app's private preferences.
 * Encrypted text is Base64 of iv followed by ciphertext and tag.
 */
public class Cryptography {

    private static final String PREFERENCES_NAME = "kc_cryptography";
    private static final String KEY_PREFERENCE = "self_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int KEY_BITS = 256;
    /**
     * 12 bytes is the standard GCM nonce length. decryptData relies on this value to find where
     * the ciphertext starts.
     */
    private static final int IV_BYTES = 12;
    /**
     * The 128-bit tag adds 16 bytes to every ciphertext. A 5-byte input gives 12 + 5 + 16 = 33
     * bytes before Base64.
     */
    private static final int TAG_BITS = 128;

    /**
     * Static, so two instances made with different Contexts still cannot each generate and store a
     * different key at the same time.
     */
    private static final Object KEY_LOCK = new Object();

    @NonNull
    private final Context context;

    public Cryptography(@NonNull Context context) {
        this.context = context;
    }

    public String encryptData(String data) throws Exception {
        byte[] iv = new byte[IV_BYTES];
        // A new random iv per call keeps two encryptions of the same text different, and GCM needs
        // an iv that is never reused with a key.
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

        // Layout is iv (bytes 0-11), then ciphertext, then tag. decryptData depends on this exact
        // order.
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /**
     * Throws for text that was not produced by encryptData with this install's key.
     */
    public String decryptData(String data) throws Exception {
        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        // Input no longer than the iv carries no ciphertext or tag to check.
        if (bytes.length <= IV_BYTES) {
            throw new GeneralSecurityException("Encrypted data is too short");
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The iv is read straight from the first 12 bytes. doFinal then checks the tag over the
        // rest and throws AEADBadTagException if the data was altered or the key differs.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES));
        byte[] decrypted = cipher.doFinal(bytes, IV_BYTES, bytes.length - IV_BYTES);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    @NonNull
    private SecretKey getKey() throws GeneralSecurityException {
        synchronized (KEY_LOCK) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            String stored = preferences.getString(KEY_PREFERENCE, null);
            if (stored != null) {
                return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
            }

            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(KEY_BITS);
            SecretKey key = generator.generateKey();
            // commit writes synchronously, so the key is on disk before any ciphertext made with
            // it is returned.
            preferences.edit()
                    .putString(KEY_PREFERENCE, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP))
                    .commit();
            return key;
        }
    }
}
