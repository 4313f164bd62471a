/*
 * Stores string and float values in the main activity's private SharedPreferences, reached through
 * a static weak reference that updateActivity sets. Each save and load first checks that the
 * activity is still reachable. Without it, saves do nothing and loads return null or 0. Writes use
 * apply, so they are not confirmed and failures are not reported.
 */
package de.valrovan.navship.components;

import android.content.Context;
import android.content.SharedPreferences;

import de.valrovan.navship.MainActivity;
import android.util.Log;

import java.lang.ref.WeakReference;

public class Storage {

	/**
	 * A weak reference does not keep the activity alive; once it is collected, isValidInstance
	 * returns false until updateActivity is called again.
	 */
	private static WeakReference<MainActivity> mainActivity;
	public static void updateActivity(MainActivity a) {
		mainActivity = new WeakReference<>(a);
	}
	private static boolean isValidInstance() {
		return mainActivity != null && mainActivity.get() != null;
	}
	private static MainActivity getInstance() {
		return mainActivity.get();
	}

	public static void save(String key, String value) {
		if (isValidInstance()) {
			SharedPreferences pref = getInstance().getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(key, value);
			// apply updates the in-memory preferences at once and writes to disk in the
			// background, so a load right after this sees the new value.
			editor.apply();
		}
	}

	public static void saveFloat(String key, float value) {
		if (isValidInstance()) {
			SharedPreferences pref = getInstance().getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putFloat(key, value);
			editor.apply();
		}
	}

	public static String load(String key) {
		if (isValidInstance()) {
			SharedPreferences pref = getInstance().getPreferences(Context.MODE_PRIVATE);
			// A missing key is reported as null rather than going through getString.
			if (!pref.contains(key)) {
				Log.d("navshipstorage", "LOAD FAILED: " + key + " -> null");
				return null;
			}
			String storedCredentials = pref.getString(key, null);
			Log.d("navshipstorage", "LOAD SUCCESS: " + key + " -> " + storedCredentials);
			return storedCredentials;
		}

		return null;
	}
	/**
	 * Returns 0 both for a missing key and for an unreachable activity, so a stored 0 cannot be
	 * told apart from no value.
	 */
	public static float loadFloat(String key) {
		if (isValidInstance()) {
			SharedPreferences pref = getInstance().getPreferences(Context.MODE_PRIVATE);
			if (!pref.contains(key)) {
				Log.d("navshipstorage", "LOAD FAILED: " + key + " -> null");
				return 0;
			}
			float storedCredentials = pref.getFloat(key, 0);
			Log.d("navshipstorage", "LOAD SUCCESS: " + key + " -> " + storedCredentials);
			return storedCredentials;
		}
		return 0;
	}
}
