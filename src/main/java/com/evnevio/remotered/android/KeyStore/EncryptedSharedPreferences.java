/*
 * Wraps one private SharedPreferences file so that callers use the usual SharedPreferences and
 * Editor calls while every value on disk is an encrypted string. Each put in EncryptedEditor turns
 * its value into text, has encrypt tag it with a type letter, and writes it with putString to the
 * wrapped editor. Each typed getter goes through read and decrypt, which reject a tag of another
 * type, and then parses the text back. Keys, contains, commit, apply and listener registration
 * pass straight through to the wrapped file.
 */
package com.evnevio.remotered.android.KeyStore;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.yakivmospan.scytale.Crypto;
import com.yakivmospan.scytale.Options;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;

import org.json.JSONArray;

/**
 * SharedPreferences kept in the plain preferences file of the given name, with every value
 * encrypted by the given key. Keys stay readable. A stored value is its type letter, a colon and
 * its text, so a value that decrypts to anything else was written under another key: getString
 * then returns null and the other getters their default.
 */
public class EncryptedSharedPreferences implements SharedPreferences {
    private final SharedPreferences mPreferences;
    private final SecretKey mKey;
    /**
     * One Crypto with a symmetric transformation is reused for every value, to match the SecretKey
     * passed in.
     */
    private final Crypto mCrypto = new Crypto(Options.TRANSFORMATION_SYMMETRIC);

    public EncryptedSharedPreferences(Context context, SecretKey key, String name) {
        // MODE_PRIVATE limits the file to this app; the encryption covers the values but not the
        // key names.
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        mKey = key;
    }

    private String encrypt(char type, String value) {
        // For example, putInt("n", 42) encrypts the text "i:42".
        return mCrypto.encrypt(type + ":" + value, mKey);
    }

    /**
     * Returns the stored text of a value of the given type, or null when it can't be decrypted.
     */
    private String decrypt(String stored, char type) {
        String plain = mCrypto.decrypt(stored, mKey);
        // A null result counts as unreadable. The length check keeps charAt from failing on text
        // shorter than the tag, and the tag check turns a value of another type into null.
        if (plain == null || plain.length() < 2 || plain.charAt(0) != type || plain.charAt(1) != ':') {
            return null;
        }
        // Drops the two tag characters, so "i:42" gives "42".
        return plain.substring(2);
    }

    private String read(String key, char type) {
        // Every value is kept as a string in the wrapped file, whatever its type.
        String stored = mPreferences.getString(key, null);
        return stored == null ? null : decrypt(stored, type);
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> all = new HashMap<>();
        // Decrypts each stored value but does not check its type letter, so every value comes back
        // as a String without its tag: an int stored as "i:42" appears as "42".
        for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
            String plain = mCrypto.decrypt(String.valueOf(entry.getValue()), mKey);
            // Entries that don't decrypt, or whose text is shorter than a tag, are left out of the
            // result.
            if (plain != null && plain.length() >= 2) {
                all.put(entry.getKey(), plain.substring(2));
            }
        }
        return all;
    }

    @Nullable
    @Override
    public String getString(String key, @Nullable String defValue) {
        // The default applies only when the key is absent. A present key of another type, or an
        // unreadable value, gives null through read.
        if (!mPreferences.contains(key)) {
            return defValue;
        }
        return read(key, 's');
    }

    @Nullable
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        String value = read(key, 'S');
        if (value == null) {
            return defValues;
        }
        Set<String> values = new HashSet<>();
        try {
            // The set is stored as JSON array text, so {"a","b"} becomes S:["a","b"]. Text that
            // isn't a valid array gives the default rather than a partial set.
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
        } catch (Exception e) {
            return defValues;
        }
        return values;
    }

    @Override
    public int getInt(String key, int defValue) {
        String value = read(key, 'i');
        // The text was written by String.valueOf, so parsing inverts it: "42" gives 42.
        return value == null ? defValue : Integer.parseInt(value);
    }

    @Override
    public long getLong(String key, long defValue) {
        String value = read(key, 'l');
        return value == null ? defValue : Long.parseLong(value);
    }

    @Override
    public float getFloat(String key, float defValue) {
        String value = read(key, 'f');
        return value == null ? defValue : Float.parseFloat(value);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        String value = read(key, 'b');
        // Boolean.parseBoolean gives true only for "true", in any case, and false for any other
        // text.
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    @Override
    public boolean contains(String key) {
        return mPreferences.contains(key);
    }

    @Override
    public Editor edit() {
        // Each Editor wraps a fresh editor of the wrapped file, and nothing is written until its
        // commit or apply.
        return new EncryptedEditor(mPreferences.edit());
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // The wrapped file holds the plain keys, so listeners are told the same keys the caller
        // used.
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    private class EncryptedEditor implements Editor {
        private final Editor mEditor;

        EncryptedEditor(Editor editor) {
            mEditor = editor;
        }

        private Editor put(String key, char type, Object value) {
            // String.valueOf turns each boxed number, boolean or JSONArray into its text before
            // encryption.
            mEditor.putString(key, encrypt(type, String.valueOf(value)));
            return this;
        }

        @Override
        public Editor putString(String key, @Nullable String value) {
            // A null value removes the key rather than storing anything.
            return value == null ? remove(key) : put(key, 's', value);
        }

        @Override
        public Editor putStringSet(String key, @Nullable Set<String> values) {
            // Sets are stored under tag 'S', which differs from 's' for strings, so getString on a
            // set key gives null.
            return values == null ? remove(key) : put(key, 'S', new JSONArray(values));
        }

        @Override
        public Editor putInt(String key, int value) {
            return put(key, 'i', value);
        }

        @Override
        public Editor putLong(String key, long value) {
            return put(key, 'l', value);
        }

        @Override
        public Editor putFloat(String key, float value) {
            return put(key, 'f', value);
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            return put(key, 'b', value);
        }

        @Override
        public Editor remove(String key) {
            mEditor.remove(key);
            return this;
        }

        @Override
        public Editor clear() {
            mEditor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return mEditor.commit();
        }

        @Override
        public void apply() {
            mEditor.apply();
        }
    }
}
