/*
 * Hashes the UTF-8 bytes of a string with MD5 and writes the 16-byte digest as 32 lower-case hex
 * characters.
 */
package com.evdarix.lib.mlkc.utilities.general;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lower-case hexadecimal MD5 of a UTF-8 string.
 */
public final class KCMD5 {

    private KCMD5() {
    }

    @NonNull
    public static String encode(@NonNull String string) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this checked exception is turned into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
        StringBuilder builder = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // & 0xff turns the signed byte into 0-255, so -1 prints as "ff". %02x pads single
            // digits, so 10 prints as "0a".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
