package com.evdarix.lib.mlkc.utilities.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptographyTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void passwordIsStoredEncryptedAndReadBack() throws Exception {
        String stored = new Cryptography(context).encryptData("s3cret");
        assertNotEquals("s3cret", stored);
        // a later instance finds the key kept on the device
        assertEquals("s3cret", new Cryptography(context).decryptData(stored));
    }

    @Test
    public void alteredOrForeignDataIsRejected() throws Exception {
        byte[] bytes = Base64.decode(new Cryptography(context).encryptData("s3cret"), Base64.NO_WRAP);
        bytes[bytes.length - 1] ^= 1;
        String altered = Base64.encodeToString(bytes, Base64.NO_WRAP);
        for (String data : new String[]{altered, "c2hvcnQ="}) {
            try {
                new Cryptography(context).decryptData(data);
                fail("decrypted " + data);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void legacyPasswordsNeedTheirKey() throws Exception {
        String key = "0123456789abcdef";
        String iv = "fedcba9876543210";
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        String legacy = Base64.encodeToString(cipher.doFinal("old".getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);

        assertEquals("old", KCObfuscator.decrypt(key, iv, legacy));
        assertNull(KCObfuscator.decrypt("placeholder", "placeholder", legacy));
        assertNull(KCObfuscator.decrypt("fedcba9876543210", iv, legacy));
    }
}
