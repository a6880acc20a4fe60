/*
 * Preference entry that, when tapped, runs the normal preference click handling and then opens the
 * dialog for resetting the password, using the preference's own context to host that dialog.
 */
package com.raldedor.athome.preferences;

import android.content.Context;
import android.preference.Preference;

import com.raldedor.athome.util.PasswordUtils;

public class ResetPasswordPreference extends Preference {
	
	public ResetPasswordPreference(Context context) {
		super(context);
	}

	@Override
	protected void onClick() {
        super.onClick();
        PasswordUtils.launchResetPasswordDialog(getContext());
	}	
        
}
