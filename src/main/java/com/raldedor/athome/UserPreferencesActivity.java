/*
 * Builds a preferences screen in code with a language list and a password entry, taking their
 * titles from the application's DataManager labels, and listens for changes to the default shared
 * preferences. A change of language loads that language into the application's data and closes the
 * screen. The listener is registered in onCreate and removed in onDestroy, so callbacks only
 * arrive while the activity exists.
 */
package com.raldedor.athome;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.raldedor.athome.data.DataManager;
import com.raldedor.athome.preferences.PasswordPreference;
import com.raldedor.athome.preferences.ResetPasswordPreference;
import com.raldedor.athome.util.PasswordUtils;

@SuppressWarnings("deprecation")
public class UserPreferencesActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	DataManager mData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mData must be set before createPreferenceHierarchy runs, because every title there is
		// looked up through getLabel.
		mData = ((AtHomeApplication) getApplicationContext()).getData();

		// The preference screen is built in code
		setPreferenceScreen(createPreferenceHierarchy());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	protected void onDestroy() {
		// Without this, the preferences object would keep calling a destroyed activity.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	private PreferenceScreen createPreferenceHierarchy() {

		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		ListPreference languagePref = new ListPreference(this);

		// Entries and entryValues pair by index: "Hebrew" is shown to the user and "hebrew" is
		// stored under pref_language.
		CharSequence[] entries = { "English", "Hebrew", "Russian", "Korean", "French", "Hungarian" };
		CharSequence[] entryValues = { "english", "hebrew","russian", "korean","french", "hungarian"  };
		languagePref.setEntries(entries);
		languagePref.setDefaultValue("english");
		languagePref.setEntryValues(entryValues);
		languagePref.setKey("pref_language");
		languagePref.setTitle(mData.getLabel("displayLanguage", "menu"));
		root.addPreference(languagePref);

		PasswordPreference passPref = new PasswordPreference(this);
		passPref.setKey("pref_password");
		root.addPreference(passPref);

		// When a password exists, the same password preference is titled as a change and a reset
		// entry is added. Otherwise it is titled as a create and no reset entry appears.
		if (PasswordUtils.isPasswordSet(this)) {
			passPref.setTitle(mData.getLabel("changePassword", "passwords"));
			ResetPasswordPreference resetPassPref = new ResetPasswordPreference(this);
			resetPassPref.setKey("pref_reset_password");
			resetPassPref.setTitle(mData.getLabel("resetPassword", "passwords"));
			root.addPreference(resetPassPref);
		} else {
			passPref.setTitle(mData.getLabel("createPassword", "passwords"));
		}

		return root;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The key is compared against the keys set in createPreferenceHierarchy, so a null key
		// would throw here.
		if (key.equals("pref_language")) {
			((AtHomeApplication) getApplication()).getData().loadLanguage(sharedPreferences.getString(key, "NULL"));
			finish();
		}
		if (key.equals("pref_password")) {

		}
	}
}
