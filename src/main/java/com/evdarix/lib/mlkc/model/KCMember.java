package com.evdarix.lib.mlkc.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;
import com.evdarix.lib.mlkc.utilities.Utils;
import com.evdarix.lib.mlkc.utilities.general.Cryptography;
import com.evdarix.lib.mlkc.utilities.general.KCJSON;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.com_evdarix_lib_mlkc_model_KCMemberRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * A "member" represents a person who uses the application.
 * Several members can be stored, so the application must manage them:
 * - {@link #getIsMainMember()}: the member marked as main member
 * (see {@link #useAsMainMember(KCMember)}).
 * - {@link #getIsAuthenticated()}: whether the member is marked as authenticated.
 */
public class KCMember extends RealmObject implements com_evdarix_lib_mlkc_model_KCMemberRealmProxyInterface {
    /**
     * Member internal unique identifier
     */
    @PrimaryKey
    @NonNull
    private String objectId;

    /**
     * Is {@link KCMember} marked as authenticated member
     */
    @Index
    @Required
    @NonNull
    private Boolean isAuthenticated;

    /**
     * Is {@link KCMember} marked as main member
     */
    @Index
    @Required
    @NonNull
    private Boolean isMainMember;

    /**
     * Member login
     */
    @Index
    @Required
    @NonNull
    private String login;

    /**
     * Member private password,
     * encrypted with {@link Cryptography}
     */
    @Nullable
    private String rawPassword;

    /**
     * {@link KCMember} information.
     * Serialized as JSON string.
     */
    @Nullable
    private String rawInfo;

    /**
     * {@link KCMember} user information.
     * Serialized as JSON string.
     */
    @Nullable
    private String rawUserInfo;

    @Nullable
    private String rawAdditionalSyncParams;

    @Nullable
    private String mid;

    /**
     * {@link KCMember} constructor
     */
    public KCMember() {
        // Realm subclasses this model with a proxy; the proxy's context has to be injected before
        // the setters below run, so they write through the proxy rather than only to the plain
        // fields.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // The primary key starts as an empty string, so two members created without setting an id
        // would share the same key.
        realmSet$objectId("");
        // The flags and login are required, non-null columns, so they get defaults here instead of
        // staying null.
        setIsAuthenticated(false);
        setIsMainMember(false);
        setLogin("");
    }

    /**
     * Get deserialized {@link #rawInfo} string
     * Info is set to empty if nothing has been set before.
     */
    @Nullable
    public static Map<String, Object> getInfo(@NonNull KCMember member) {
        // (nothing)
        if (member.getRawInfo() == null) {
            // A null raw value means nothing was stored, so an empty map is returned instead of
            // null.
            return Collections.emptyMap();
        }

        // Deserialize
        Map<String, Object> r;
        // Malformed or non-JSON stored text is not thrown to the caller: a parse failure reads the
        // same as having no info.
        try {
            r = KCJSON.fromJSON(member.getRawInfo());
        } catch (@NonNull MalformedJsonException | JsonSyntaxException error) {
            r = Collections.emptyMap();
        }

        return r;
    }

    /**
     * Returns the first member that is both main and authenticated, or null when there is none.
     * The order is not specified, so more than one match gives an arbitrary pick.
     */
    @Nullable
    public static KCMember getMainAuthenticatedMember() {
        return Utils.getRealmInstance()
                .where(KCMember.class)
                .equalTo("isMainMember", true)
                .equalTo("isAuthenticated", true)
                .findFirst();
    }

    /**
     * Get deserialized {@link #rawUserInfo} string
     * Info is set to empty if nothing has been set before.
     */
    @Nullable
    public static Map<String, Object>
    getUserInfo(@NonNull KCMember member) {
        // (nothing)
        if (member.getRawUserInfo() == null)
            return Collections.emptyMap();

        // Deserialize
        Map<String, Object> r;
        // A parse failure gives an empty map, the same as in getInfo.
        try {
            r = KCJSON.fromJSON(member.getRawUserInfo());
        } catch (@NonNull MalformedJsonException | JsonSyntaxException error) {
            r = Collections.emptyMap();
        }
        return r;
    }

    /**
     * Set serialized {@link #rawInfo} string
     * @see #getInfo(KCMember)
     * @param info JSON-Map. Set to null to delete
     */
    public static void setInfo(@NonNull KCMember member, @Nullable Map<String, Object> info) {
        // (nothing)
        if (info == null) {
            // A null map clears the stored string, so getInfo afterwards returns an empty map, not
            // the earlier content.
            member.setRawInfo(null);
        } else {
            // Serialize
            member.setRawInfo(KCJSON.toJSON(info));
        }
    }

    /**
     * Set serialized {@link #rawUserInfo} string
     * @see #getUserInfo(KCMember)
     * @param info JSON-Map. Set to null to delete
     */
    public static void setUserInfo(@NonNull KCMember member, @Nullable Map<String, Object> info) {
        // (nothing)
        if (info == null) {
            member.setRawUserInfo(null);
        } else {
            member.setRawUserInfo(KCJSON.toJSON(info));
        }
    }

    /**
     * Set @param member isMainMember == true,
     * Set all other members isMainMember == false
     */
    public static void useAsMainMember(@NonNull KCMember member) {
        // Runs in the caller's transaction when one is open, and otherwise opens and commits its
        // own. This lets the call be nested inside a larger write without committing it too early.
        Realm realm = Utils.getRealmInstance();
        final boolean hasBeenInTransaction = realm.isInTransaction();
        if (!hasBeenInTransaction)
            realm.beginTransaction();
        // The results are copied into a list first, because clearing isMainMember removes the
        // object from the live "isMainMember == true" results while the loop is walking them.
        for (@NonNull KCMember m : new ArrayList<>(realm.where(KCMember.class).equalTo("isMainMember", true).findAll())) {
            // Matching is done by objectId, so another instance of the same stored member keeps
            // its flag and is not turned off and then back on.
            if (!m.getObjectId().equals(member.getObjectId())) {
                m.setIsMainMember(false);
            }
        }
        // The given member must belong to this Realm and be writable inside the transaction. If it
        // already was main, it stays main.
        member.setIsMainMember(true);
        if (!hasBeenInTransaction)
            realm.commitTransaction();
    }

    /**
     * Decrypt member private password
     */
    public String decryptPassword(Context context) {
        // When no password is stored, null is returned without building a Cryptography instance.
        if (getRawPassword() == null) {
            return null;
        }

        Cryptography cryptography = new Cryptography(context);

        String decryptedPassword;

        // Any decryption failure is logged and reported as null, so callers cannot tell "no
        // password" apart from "undecryptable password".
        try {
            decryptedPassword = cryptography.decryptData(getRawPassword());
        } catch (Exception exception) {
            exception.printStackTrace();
            decryptedPassword = null;
        }

        return decryptedPassword;
    }

    /**
     * Encrypt given password and set {@link #rawPassword}
     */
    public void encryptPassword(Context context, @Nullable String password) {
        // A null password clears the stored value.
        if (password == null)
            setRawPassword(null);
        else {
            Cryptography cryptography = new Cryptography(context);
            // If encryption fails, the stack trace is printed and the old rawPassword is kept
            // unchanged; no error reaches the caller.
            try {
                setRawPassword(cryptography.encryptData(password));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * See {@link #isAuthenticated}
     */
    @NonNull
    public Boolean getIsAuthenticated() {
        return realmGet$isAuthenticated();
    }

    /**
     * See {@link #isMainMember}
     */
    @NonNull
    public Boolean getIsMainMember() {
        return realmGet$isMainMember();
    }

    /**
     * See {@link #login}
     */
    @NonNull
    public String getLogin() {
        return realmGet$login();
    }

    /**
     * See {@link #mid}
     */
    @Nullable
    public String getMid() {
        return realmGet$mid();
    }

    /**
     * See {@link #objectId}
     */
    @NonNull
    public String getObjectId() {
        return realmGet$objectId();
    }

    /**
     * See {@link #rawInfo}
     */
    @Nullable
    public String getRawInfo() {
        return realmGet$rawInfo();
    }

    /**
     * See {@link #rawPassword}
     */
    @Nullable
    public String getRawPassword() {
        return realmGet$rawPassword();
    }

    /**
     * See {@link #rawUserInfo}
     */
    @Nullable
    public String getRawUserInfo() {
        return realmGet$rawUserInfo();
    }

    /**
     * See {@link #isAuthenticated}
     */
    public void setIsAuthenticated(@NonNull Boolean isAuthenticatedMember) {
        realmSet$isAuthenticated(isAuthenticatedMember);
    }

    /**
     * See {@link #isMainMember}
     */
    public void setIsMainMember(@NonNull Boolean isMainMember) {
        realmSet$isMainMember(isMainMember);
    }

    /**
     * See {@link #login}
     */
    public void setLogin(@NonNull String login) {
        realmSet$login(login);
    }

    /**
     * See {@link #mid}
     */
    public void setMid(@Nullable String mid) {
        realmSet$mid(mid);
    }

    /**
     * See {@link #rawInfo}
     */
    public void setRawInfo(@Nullable String memberInfo) {
        realmSet$rawInfo(memberInfo);
    }

    /**
     * See {@link #rawPassword}
     */
    public void setRawPassword(@Nullable String password) {
        realmSet$rawPassword(password);
    }

    /**
     * See {@link #rawUserInfo}
     */
    public void setRawUserInfo(@Nullable String memberUserInfo) {
        realmSet$rawUserInfo(memberUserInfo);
    }

    @Override
    public Boolean realmGet$isAuthenticated() {
        return isAuthenticated;
    }

    @Override
    public Boolean realmGet$isMainMember() {
        return isMainMember;
    }

    @Override
    public String realmGet$login() {
        return login;
    }

    @Override
    public String realmGet$mid() {
        return mid;
    }

    @Override
    public String realmGet$objectId() {
        return objectId;
    }

    @Override
    public String realmGet$rawAdditionalSyncParams() {
        return rawAdditionalSyncParams;
    }

    @Override
    public String realmGet$rawInfo() {
        return rawInfo;
    }

    @Override
    public String realmGet$rawPassword() {
        return rawPassword;
    }

    @Override
    public String realmGet$rawUserInfo() {
        return rawUserInfo;
    }

    @Override
    public void realmSet$isAuthenticated(Boolean value) {
        isAuthenticated = value;
    }

    @Override
    public void realmSet$isMainMember(Boolean value) {
        isMainMember = value;
    }

    @Override
    public void realmSet$login(String value) {
        login = value;
    }

    @Override
    public void realmSet$mid(String value) {
        mid = value;
    }

    @Override
    public void realmSet$objectId(String value) {
        objectId = value;
    }

    @Override
    public void realmSet$rawAdditionalSyncParams(String value) {
        rawAdditionalSyncParams = value;
    }

    @Override
    public void realmSet$rawInfo(String value) {
        rawInfo = value;
    }

    @Override
    public void realmSet$rawPassword(String value) {
        rawPassword = value;
    }

    @Override
    public void realmSet$rawUserInfo(String value) {
        rawUserInfo = value;
    }
}
