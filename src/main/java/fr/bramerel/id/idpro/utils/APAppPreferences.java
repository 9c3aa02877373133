/*
 * Stores the account and app settings in one private SharedPreferences file. Each save writes
 * through a single editor and commits synchronously, so the value is on disk when the method
 * returns. Each read falls back to a default: null for strings, 0 for tariff ids and true for the
 * tutorial flag. The password is replaced by a salted PBKDF2 hash before storing, and the client
 * id is also sent to OneSignal as a tag. Static helpers open a fresh instance per call and share
 * the file with the fixed keys.
 */
package fr.bramerel.id.idpro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.onesignal.OneSignal;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class APAppPreferences {
	private static final String APP_SHARED_PREFS = "fr.bramerel.id.permis.res.xml.preferences";
	private SharedPreferences appSharedPrefs;
	/**
	 * Every save on this instance reuses this one editor, and each save calls commit() right after
	 * its put.
	 */
	private SharedPreferences.Editor prefsEditor;

	private static final String APP_SHARED_COMPTE_CLIENT_ID = "client_id";
	private static final String APP_SHARED_COMPTE_EMAIL = "compte_email";
    private static final String APP_SHARED_COMPTE_PASSWORD = "compte_password";
	private static final String APP_SHARED_JWT = "jwt";
	private static final String APP_SHARED_TUTO = "tuto_first";

	private static final String APP_SHARED_TARIF_ID_PERMIS = "tarif_id_permis";
	private static final String APP_SHARED_TARIF_ID_SECOND_ANTS = "tarif_id_second_ants";

	public APAppPreferences(Context context) {
		this.appSharedPrefs = context.getSharedPreferences(APAppPreferences.APP_SHARED_PREFS, Context.MODE_PRIVATE);
	    this.prefsEditor = appSharedPrefs.edit();
	}

	public String compteClientId() {
		return appSharedPrefs.getString(APAppPreferences.APP_SHARED_COMPTE_CLIENT_ID, null);
	}

	public void saveCompteClientId(String clientId) {
        // The tag is sent before the id is stored locally, with the same value.
        OneSignal.sendTag("user_id", clientId);
		prefsEditor.putString(APAppPreferences.APP_SHARED_COMPTE_CLIENT_ID, clientId);
		prefsEditor.commit();
	}

	public String compteEmail() {
		return appSharedPrefs.getString(APAppPreferences.APP_SHARED_COMPTE_EMAIL, null);
	}

	public void saveCompteEmail(String email) {
		prefsEditor.putString(APAppPreferences.APP_SHARED_COMPTE_EMAIL, email);
		prefsEditor.commit();
	}

	public boolean tuto() {
		// Defaults to true until saveTuto is called.
		return appSharedPrefs.getBoolean(APAppPreferences.APP_SHARED_TUTO, true);
	}

	public void saveTuto(boolean tuto) {
		prefsEditor.putBoolean(APAppPreferences.APP_SHARED_TUTO, tuto);
		prefsEditor.commit();
	}

	public String jwt() {
		return appSharedPrefs.getString(APAppPreferences.APP_SHARED_JWT, null);
	}

	public void saveJwt(String jwt) {
		prefsEditor.putString(APAppPreferences.APP_SHARED_JWT, jwt);
		prefsEditor.commit();
	}

	/**
	 * Returns the stored "salt:hash" string, never the plain password, or null if none was saved
	 * or hashing failed.
	 */
	public String comptePassword() {
		return appSharedPrefs.getString(APAppPreferences.APP_SHARED_COMPTE_PASSWORD, null);
	}

	public void saveComptePassword(String comptePassword) {
		// Only a salted PBKDF2 hash is kept ("salt:hash" in Base64), never the password itself.
		prefsEditor.putString(APAppPreferences.APP_SHARED_COMPTE_PASSWORD, hashPassword(comptePassword));
		prefsEditor.commit();
	}

	private static String hashPassword(String password) {
		// A fresh 16-byte salt on each call makes two saves of the same password store different
		// strings.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		try {
			// 10000 iterations and a 256-bit key give 32 hash bytes; with NO_WRAP the 16-byte salt
			// encodes to 24 characters and the hash to 44, so the stored value is 24 + 1 + 44 = 69
			// characters long.
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
			return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// The null is passed to putString, which removes the key, so comptePassword then
			// returns null.
			return null;
		}
	}

	public int tarifIdPermis() {
		return appSharedPrefs.getInt(APAppPreferences.APP_SHARED_TARIF_ID_PERMIS, 0);
	}

	public void saveTarifIdPermis(int tarifIdPermis) {
		prefsEditor.putInt(APAppPreferences.APP_SHARED_TARIF_ID_PERMIS, tarifIdPermis);
		prefsEditor.commit();
	}

	public int tarifIdSecondeAnts() {
		return appSharedPrefs.getInt(APAppPreferences.APP_SHARED_TARIF_ID_SECOND_ANTS, 0);
	}

	public void saveTarifIdSecondeAnts(int tarifIdSecondeAnts) {
		prefsEditor.putInt(APAppPreferences.APP_SHARED_TARIF_ID_SECOND_ANTS, tarifIdSecondeAnts);
		prefsEditor.commit();
	}

	//getters et setters static
	public static String getVariable(Context context, String keyVariable) {
		APAppPreferences preferences = new APAppPreferences(context);
		return preferences.getVariable(keyVariable);
	}
	
	public static void saveVariable(Context context, String keyVariable, String valueVariable) {
		APAppPreferences preferences = new APAppPreferences(context);
		// The literal string "null" is stored as a real null, which removes the key; getVariable
		// then returns null, not "null".
		if (valueVariable != null && valueVariable.equals("null")) {
			preferences.saveVariable(keyVariable, null);
		} else {
			preferences.saveVariable(keyVariable, valueVariable);
		}
	}

	//getters et setters
	public String getVariable(String keyVariable) {
		// Generic keys live in the same file as the fixed keys above, so a key such as "jwt" reads
		// the same entry as jwt().
		return appSharedPrefs.getString(keyVariable, null);
	}
	
	public void saveVariable(String keyVariable, String valueVariable) {
		prefsEditor.putString(keyVariable, valueVariable);
		prefsEditor.commit();
	}
}
