/*
 * Keeps the app's settings in a private preferences file named "settings" and protects secret
 * values with an AES-GCM key held in the Android Keystore. saveSecret encrypts and secret
 * decrypts, and each fetches or lazily creates the same key alias. Seldavik sign-in, vehicle
 * selection and the accepted drive-terms version share these preferences. Changing or clearing the
 * Seldavik token removes the dependent vehicle and terms entries and clears the widget snapshot.
 * message stores a text, then broadcasts an update limited to this package and the internal
 * permission.
 */
package cz.seldavik.teslahlas;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Store {

    static final String DRIVE_TERMS_VERSION = "2026-10-06.1";
    private static final String ALIAS = "tesla_hlas_connection";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Creates the key only on first use, so later calls return the same Keystore key and earlier
     * ciphertexts stay decryptable.
     */
    private static SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey(ALIAS, null);
    }

    static synchronized void saveToken(Context context, String token) throws Exception {
        saveSecret(context, "token", token);
    }

    // Stored as "<base64 IV>:<base64 ciphertext>".
    static synchronized void saveSecret(Context context, String name, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates one; it is read back with getIV and stored
        // beside the ciphertext because decryption needs it.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
        // commit is synchronous, so a failed write surfaces as an exception instead of silently
        // losing the secret.
        if (!prefs(context).edit().putString(name, encoded).commit()) {
            throw new Exception("Přihlášení se nepodařilo bezpečně uložit.");
        }
    }

    static synchronized String token(Context context) throws Exception {
        return secret(context, "token");
    }

    static synchronized void saveSeldavikToken(Context context, String token) throws Exception {
        boolean accountChanged;
        try {
            // Compares against the stored token; if the stored value cannot be read, the account
            // counts as changed and the vehicle and terms entries are dropped.
            accountChanged = !token.equals(seldavikToken(context));
        } catch (Exception exception) {
            accountChanged = true;
        }
        saveSecret(context, "seldavik_token", token);
        if (accountChanged) {
            prefs(context).edit()
                    .remove("seldavik_vehicle_id").remove("seldavik_vehicle_name")
                    .remove("seldavik_vehicle_model").remove("seldavik_vehicle_model_name")
                    .remove("seldavik_vehicle_selection_required").remove("drive_terms_version")
                    .apply();
        }
        // Runs even when the same token is saved again, so the widget always rebuilds from fresh
        // data.
        WidgetSnapshotStore.clear(context);
    }

    static synchronized String seldavikToken(Context context) throws Exception {
        return secret(context, "seldavik_token");
    }

    static synchronized void clearSeldavik(Context context) {
        prefs(context).edit()
                .remove("seldavik_token").remove("seldavik_user").remove("seldavik_flow")
                .remove("seldavik_vehicle_id").remove("seldavik_vehicle_name")
                .remove("seldavik_vehicle_model").remove("seldavik_vehicle_model_name")
                .remove("seldavik_vehicle_selection_required").remove("drive_terms_version")
                .apply();
        WidgetSnapshotStore.clear(context);
    }

    static boolean seldavikSignedIn(Context context) {
        try {
            return !seldavikToken(context).isEmpty();
        } catch (Exception exception) {
            // Any decryption failure wipes all Seldavik state and reports the user as signed out.
            clearSeldavik(context);
            return false;
        }
    }

    static boolean driveTermsAccepted(Context context) {
        // The empty default means nothing was accepted; raising DRIVE_TERMS_VERSION makes an older
        // stored value mismatch, so the user must accept again.
        return DRIVE_TERMS_VERSION.equals(prefs(context).getString("drive_terms_version", ""));
    }

    /**
     * Returns the commit result so the caller can tell whether the acceptance was persisted.
     */
    static boolean acceptDriveTerms(Context context) {
        return prefs(context).edit()
                .putString("drive_terms_version", DRIVE_TERMS_VERSION)
                .commit();
    }

    static synchronized String secret(Context context, String name) throws Exception {
        String stored = prefs(context).getString(name, "");
        // A missing entry yields "" rather than throwing, which seldavikSignedIn reads as signed
        // out.
        if (stored.isEmpty()) return "";
        // The Base64 alphabet has no ':', so the first colon cleanly separates the IV from the
        // ciphertext.
        String[] parts = stored.split(":");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
    }

    static boolean configured(Context context) {
        // Checks only that the stored token entry is non-empty, without decrypting it.
        return !prefs(context).getString("server", "").isEmpty()
                && !prefs(context).getString("token", "").isEmpty();
    }

    static String vin(Context context) {
        return prefs(context).getString("vin", "");
    }

    static boolean demo(Context context) {
        return prefs(context).getBoolean("demo", false);
    }

    static void message(Context context, String text) {
        prefs(context).edit().putString("message", text).apply();
        context.sendBroadcast(new Intent("cz.seldavik.teslahlas.UPDATE")
                .setPackage(context.getPackageName()),
                Manifest.permission.INTERNAL);
    }
}
