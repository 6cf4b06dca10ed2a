package com.evdarix.lib.mlkc.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.operations.base.KCBaseOperation;
import com.evdarix.lib.mlkc.operations.migration.KCMigrateMemberEncryptionOperation;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.KCObfuscator;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The member password kept encrypted with the device's own key (Cryptography), and passwords of
 * the former scheme (KCObfuscator) read by the migration.
 */
@RunWith(RobolectricTestRunner.class)
public class KCMemberPasswordTest {

    /**
     * Robolectric's application, passed to every encryptPassword and decryptPassword call and to
     * the migration's KCContext.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void passwordIsStoredEncryptedAndReadBack() {
        KCMember member = new KCMember();
        member.encryptPassword(context, "s3cret");
        // The stored raw value must not be the clear text, yet decrypting it with the same context
        // must give the clear text back.
        assertNotEquals("s3cret", member.getRawPassword());
        assertEquals("s3cret", member.decryptPassword(context));

        // A second member gets the same password and must store a different raw value.
        KCMember other = new KCMember();
        other.encryptPassword(context, "s3cret");
        // a fresh iv each time
        assertNotEquals(member.getRawPassword(), other.getRawPassword());
    }

    @Test
    public void alteredOrForeignPasswordReadsAsNull() {
        KCMember member = new KCMember();
        member.encryptPassword(context, "s3cret");
        // Flipping the lowest bit of the last decoded byte changes the stored ciphertext by one
        // bit; decryptPassword must then return null rather than throw.
        byte[] bytes = Base64.decode(member.getRawPassword(), Base64.NO_WRAP);
        bytes[bytes.length - 1] ^= 1;
        member.setRawPassword(Base64.encodeToString(bytes, Base64.NO_WRAP));
        assertNull(member.decryptPassword(context));

        // A well-formed Base64 value that encryptPassword never produced must also read as null.
        member.setRawPassword("c2hvcnQ=");
        assertNull(member.decryptPassword(context));
    }

    @Test
    public void legacyPasswordsNeedTheirKey() throws Exception {
        String key = "0123456789abcdef";
        String iv = "fedcba9876543210";
        // Builds a password as the former scheme would: AES in CBC mode with PKCS5 padding over
        // UTF-8 bytes, encoded with Base64.DEFAULT; 16-byte key and iv strings give a 128-bit key.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        String legacy = Base64.encodeToString(cipher.doFinal("old".getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);

        assertEquals("old", KCObfuscator.decrypt(key, iv, legacy));
        // The iv string used as the key, with the right iv, must give null rather than an
        // exception or wrong text.
        assertNull(KCObfuscator.decrypt("fedcba9876543210", iv, legacy));
    }

    @Test
    public void migrationWithoutTheFormerKeyLeavesThePasswordAsIs() throws Exception {
        Realm realm = Utils.getRealmInstance();
        realm.beginTransaction();
        // The row is created inside a transaction with primary key "member-1", so the migration's
        // own query can find it.
        KCMember member = realm.createObject(KCMember.class, "member-1");
        member.setRawPassword("bGVnYWN5");
        realm.commitTransaction();

        // the cipher_key / cipher_iv resources hold no key: nothing can be decoded
        AtomicBoolean done = new AtomicBoolean();
        KCMigrateMemberEncryptionOperation operation = new KCMigrateMemberEncryptionOperation(new KCContext(context));
        operation.setListener(new KCBaseOperation.Listener<KCMigrateMemberEncryptionOperation, KCMigrateMemberEncryptionOperation.Response>() {
            @Override
            public void onSuccess(KCMigrateMemberEncryptionOperation op, KCMigrateMemberEncryptionOperation.Response response) {
                done.set(true);
            }

            @Override
            public void onFailure(KCMigrateMemberEncryptionOperation op, KCBaseOperation.Error error) {
                done.set(true);
            }
        });
        operation.start();
        // The listener is called on Robolectric's paused main looper. Each round advances that
        // looper 20 ms and sleeps 20 ms of real time for background work, ending after at most 300
        // rounds, about six seconds.
        for (int i = 0; i < 300 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }

        // Completion is asserted first, so a timeout fails here and is not mistaken for an
        // unchanged password.
        assertEquals(true, done.get());
        KCMember stored = realm.where(KCMember.class).equalTo("objectId", "member-1").findFirst();
        assertEquals("bGVnYWN5", stored.getRawPassword());
        // The row is deleted so this member does not stay in the Realm for other tests.
        realm.beginTransaction();
        stored.deleteFromRealm();
        realm.commitTransaction();
    }
}
