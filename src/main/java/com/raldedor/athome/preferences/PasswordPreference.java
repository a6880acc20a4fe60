/*
 * Preference entry that, when tapped, runs the normal preference click handling and then opens the
 * dialog for creating a password.
 */
package com.raldedor.athome.preferences;

import android.content.Context;
import android.preference.Preference;

import com.raldedor.athome.util.PasswordUtils;

public class PasswordPreference extends Preference {

	public PasswordPreference(Context context) {
		super(context);
	}

	@Override
	protected void onClick() {
        super.onClick();
        PasswordUtils.launchCreatePasswordDialog(getContext());
	}

}
