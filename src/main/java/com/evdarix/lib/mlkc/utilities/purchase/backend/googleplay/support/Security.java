/*
 * Verifies a Google Play purchase by decoding the Base64 X.509 public key into an RSA key and
 * hashing the UTF-8 bytes of the purchase data with SHA1withRSA. The result is checked against the
 * Base64-decoded signature. The single static method answers false for missing input, bad encoding
 * or a failed check, logging why, rather than throwing for a malformed key or signature.
 */
package com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay.support;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.utilities.logger.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a Google Play purchase was signed by the store: its data must carry a SHA1withRSA
 * signature made with the key pair of the app's licence public key (Base64 X.509). Without a key
 * no purchase is valid.
 */
public final class Security {

    private static final String TAG = "IABUtil/Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * The constructor is private because the class holds only static members.
     */
    private Security() {
    }

    /**
     * @param base64PublicKey The app's licence public key, Base64 of its X.509 encoding
     * @param signedData The purchase data as the store returned it
     * @param signature The Base64 signature of the data
     * @return true only when the signature is the store's for this data
     */
    public static boolean verifyPurchase(@Nullable String base64PublicKey, @Nullable String signedData, @Nullable String signature) {
        // TextUtils.isEmpty treats null and zero-length inputs alike, so any absent argument stops
        // here before any crypto runs.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        try {
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
