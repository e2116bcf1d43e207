/*
 * Stores one API key per environment and signed-in user, encrypted with an AES-GCM key kept in the
 * Android Keystore, in a private preferences file. The save method encrypts and writes the key
 * under that pair's slot. The get method decrypts it and drops the entry when decryption fails.
 * The reconcile method clears the local copy when server status shows it no longer matches. The
 * ensure method fetches and saves a key only when none is stored, then always runs its callback on
 * the main thread.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class VoiceKeyLocal {
    private static final String PREFS = "voice_key_local";
    private static final String KEY_ALIAS = "daldenia_voice_key_local";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private VoiceKeyLocal() {}

    /**
     * The environment value and user id are joined with an underscore, so every environment and
     * user pair has its own entry, and a signed-out user gets a slot of its own.
     */
    private static String slot(Context context) {
        return ApiEnvironment.current() + "_" + AuthSession.getUserId(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no user is signed in, when nothing is stored, or when the decrypted text
     * is blank after trimming.
     */
    static synchronized String get(Context context) {
        int owner = AuthSession.getUserId(context);
        if (owner <= 0) {
            return null;
        }
        String raw = prefs(context).getString(slot(context), null);
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            JSONObject stored = new JSONObject(raw);
            byte[] iv = Base64.decode(stored.getString("iv"), Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(stored.getString("data"), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The stored IV must be the one the cipher produced at encryption time; GCM also
            // checks a 128-bit tag, so altered data or a replaced Keystore key throws here.
            cipher.init(Cipher.DECRYPT_MODE, secret(), new GCMParameterSpec(128, iv));
            String key = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8).trim();
            return key.isEmpty() ? null : key;
        } catch (Exception error) {
            // Any parse or decrypt failure removes the encrypted entry, so later calls return null
            // at once instead of failing again.
            prefs(context).edit().remove(slot(context)).apply();
            return null;
        }
    }

    static boolean has(Context context) {
        return get(context) != null;
    }

    /** Last 4 characters of the stored key, used to detect stale keys by comparison. */
    static synchronized String tail(Context context) {
        return prefs(context).getString(slot(context) + "_tail", "");
    }

    static synchronized void save(Context context, String key) {
        // All whitespace is removed before the prefix check, so "Bearer abc…" becomes "Bearerabc…"
        // and then loses its first six characters.
        String clean = key == null ? "" : key.replaceAll("\\s+", "");
        int prefix = "Bearer".length();
        if (clean.startsWith("Bearer")) {
            clean = clean.substring(prefix);
        }
        // Keys shorter than 20 characters are ignored, which also keeps the four-character tail
        // substring in range.
        if (clean.length() < 20 || AuthSession.getUserId(context) <= 0) {
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is supplied, so the cipher generates one, and getIV returns it to be stored
            // next to the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, secret());
            byte[] encrypted = cipher.doFinal(clean.getBytes(StandardCharsets.UTF_8));
            JSONObject stored = new JSONObject()
                .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP));
            prefs(context).edit().putString(slot(context), stored.toString())
                .putString(slot(context) + "_tail", clean.substring(clean.length() - 4))
                .apply();
        } catch (Exception ignored) {
            // On failure the stored key is left unchanged.
        }
    }

    static synchronized void clear(Context context) {
        prefs(context).edit().remove(slot(context))
            .remove(slot(context) + "_tail").apply();
    }

    /**
     * Drops the local copy when the server reports no imported key, or when
     * the server's key tail differs from the stored one.
     */
    static void reconcile(Context context, JSONObject data) {
        if (data == null || !data.optBoolean("ready", false)) {
            return;
        }
        if (!data.optBoolean("imported", false)) {
            clear(context);
            return;
        }
        String serverTail = data.optString("tail", "");
        // The tail is compared only when the server sent one and a key decrypts locally; an empty
        // server tail never clears anything.
        if (!serverTail.isEmpty() && has(context) && !serverTail.equals(tail(context))) {
            clear(context);
        }
    }

    static void ensure(Context context, Runnable then) {
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        if (has(app)) {
            main.post(then);
            return;
        }
        // The user id is captured before the request and checked again in the callback, so a key
        // fetched for one user is never saved after a switch to another user.
        int owner = AuthSession.getUserId(app);
        VoiceApi.keyFetch(app, new AuthApi.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                String key = data == null ? "" : data.optString("api_key", "");
                if (!key.isEmpty() && owner == AuthSession.getUserId(app)) {
                    VoiceKeyLocal.save(app, key);
                }
                main.post(then);
            }

            @Override
            public void onFailure(String ignored) {
                main.post(then);
            }
        });
    }

    /**
     * Reuses the Keystore entry under the alias when it exists; otherwise it creates a 256-bit AES
     * key limited to GCM with no padding, the mode the transformation constant uses.
     */
    private static SecretKey secret() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        KeyStore.Entry entry = store.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        );
        generator.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }
}
