package com.raldedor.athome.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raldedor.athome.AtHomeApplication;
import com.raldedor.athome.MainActivity;
import com.raldedor.athome.R;
import com.raldedor.athome.UserPreferencesActivity;
import com.raldedor.athome.data.DataManager;
import com.raldedor.athome.data.Tab;

import net.lingala.zip4j.core.ZipFile;

public class PasswordUtils
{	
	private static String key = "CRYPTO_KEY_PLACEHOLDER";
	
	/**
	 * Gets the saved password, if one exists
	 * @param context
	 * @return the password or an empty string	  
	 */	
	public static String getPassword(Context context)
	{
		String pass = "";
		try
		{
			String storePass = PreferenceManager.getDefaultSharedPreferences(context).getString("password", "");
			if (!storePass.equals(""))
				pass = Crypto.decrypt(key, storePass);
		}
		catch (Exception e) { e.printStackTrace(); }
		return pass;
	}
	
	/**
	 * Checks if the entered password is correct.
	 * @param context
	 * @param enteredPassword
	 * @return true if the entered password matches the saved one
	 */	
	public static boolean checkPassword(Context context, String enteredPassword)
	{
		return enteredPassword.equals(getPassword(context));
	}
	
	/**
	 * Saves the given password
	 * @param context
	 * @param newPass
	 */	
	public static void setPassword(Context context, String newPass)
	{
		if (!newPass.equals(""))
		{
			try
			{
				String storePass = Crypto.encrypt(key, newPass);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				prefs.edit().putString("password", storePass).commit();
				prefs.edit().putBoolean("password_set", true).commit();
			}
			catch (Exception e) { e.printStackTrace(); }
		}
		else removePassword(context, newPass);
	}
	
	/**
	 * Removes the saved password (requires entering the old password)
	 * @param context
	 * @param oldPass
	 */	
	public static void removePassword(Context context, String oldPass)
	{			
		if (checkPassword(context, oldPass)) // check password first
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			prefs.edit().putString("password", "").commit();
			prefs.edit().putBoolean("password_set", false).commit();
		}
	}
	
	/**
	 * Checks if a password is currently set
	 * @param context
	 * @return true if a password is set
	 */	
	public static boolean isPasswordSet(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("password_set", false);
	}	
	
	
	
	
	/**
	 * Click listener for password creation/changing buttons. Launches password-creation dialog.
	 * @param context
	 */
	public static void launchCreatePasswordDialog(Context context)
	{
		final Context fcontext = context;
		final DataManager data = ((AtHomeApplication) context.getApplicationContext()).getData();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.dialog_set_password, null);
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				
		// sets the dialog's texts
		if (PasswordUtils.isPasswordSet(context)) dialog.setTitle( data.getLabel("changePassword", "passwords") );
		else dialog.setTitle( data.getLabel("createPassword", "passwords") );
		TextView currentLabel = (TextView) dialogView.findViewById(R.id.dialogCurrentPasswordLabel);
		currentLabel.setText( data.getLabel("enterCurrent", "passwords") );
		TextView newLabel = (TextView) dialogView.findViewById(R.id.dialogNewPasswordLabel);
		newLabel.setText( data.getLabel("enterNew", "passwords") );
		TextView confirmLabel = (TextView) dialogView.findViewById(R.id.dialogConfirmPasswordLabel);
		confirmLabel.setText( data.getLabel("confirmNew", "passwords") );
		
		// assigns edittexts
		final EditText currentPasswordField = (EditText) dialogView.findViewById(R.id.dialogCurrentPassword);
		final EditText newPasswordField = (EditText) dialogView.findViewById(R.id.dialogNewPassword);
		final EditText confirmField = (EditText) dialogView.findViewById(R.id.dialogConfirmPassword);
		if (!isPasswordSet(context)) { currentLabel.setVisibility(View.GONE); currentPasswordField.setVisibility(View.GONE); } // hide "current password" input if no current password set
		
		dialog.setView(dialogView);
		dialog.setCancelable(true);
		dialog.setPositiveButton( data.getLabel("ok", "buttons") , new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialogInterface, int i)
		    {
		        if (isPasswordSet(fcontext)) // current password needs to be entered as well if password already set up
		        {	        	
		        	if ( checkPassword(fcontext, currentPasswordField.getText().toString()) ) // current password is correct
		        		check(dialogInterface);
		        	else // current password was incorrect
		        	{
		        		clearFields();
		        		Toast.makeText(fcontext, data.getLabel("incorrectPassword", "passwords"), Toast.LENGTH_SHORT).show();
		        	}
		        }
		        else // no current password required
		        {
		        	check(dialogInterface);
		        }
			}
			
			private void clearFields()
			{
				currentPasswordField.setText("");
				newPasswordField.setText("");
				confirmField.setText("");
			}
			
			
			private boolean checkConfirmation(String newpass, String confirm)
			{
				return newpass.equals(confirm);
			}
			
			private void setPassword()
			{
				PasswordUtils.setPassword(fcontext, newPasswordField.getText().toString());
				Toast.makeText(fcontext, "Password set", Toast.LENGTH_SHORT).show();
			}
			
			private void check(DialogInterface dialogInterface)
			{
				String newpass = newPasswordField.getText().toString();
		        String confirm = confirmField.getText().toString();
				if ( checkConfirmation(newpass, confirm) ) // passwords match
		        {
		        	if ( newPasswordField.getText().toString().length() >= 4 ) // password meets minimum length requirements
		        	{
		        		setPassword();
		        		UserPreferencesActivity upa = (UserPreferencesActivity) fcontext;
		        		upa.finish();
		        		dialogInterface.dismiss();
		        	}
		        	else // password doesn't meet minimum length requirements
		        	{
		        		clearFields();
		        		Toast.makeText(fcontext, data.getLabel("passwordMismatchNote", "passwords"), Toast.LENGTH_SHORT).show();
		        	}
		        }
		        else // passwords don't match
		        {
		        	clearFields();
		        	Toast.makeText(fcontext, data.getLabel("passwordMismatchNote", "passwords"), Toast.LENGTH_SHORT).show();
		        }
			}
		});
		dialog.setNegativeButton( data.getLabel("cancel", "buttons") , new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialogInterface, int i)
		    {
		    	dialogInterface.dismiss();
			}
		});
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.show();
	}
	
	private static void launchTabPasswordDialog(Context context, Tab appliedTab)
	{
		
	}
	
	/**
	 * Click listener for password resetting button. Requires entering current password to reset.
	 * @param context
	 */	
	public static void launchResetPasswordDialog(Context context)
	{
		final Context fcontext = context;
		final DataManager data = ((AtHomeApplication) context.getApplicationContext()).getData();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.dialog_tab_password, null);
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		
		// sets the texts
		dialog.setTitle( data.getLabel("warning", "notifications") );
		TextView textView = (TextView) dialogView.findViewById(R.id.dialogText);
		textView.setText( data.getLabel("enterCurrent", "passwords") );
		final EditText passwordField = (EditText) dialogView.findViewById(R.id.dialogPassword);
		TextView notesView = (TextView) dialogView.findViewById(R.id.dialogPasswordNote);
		notesView.setText( data.getLabel("passwordResetNote", "passwords") );
		notesView.setVisibility(View.VISIBLE); // show the reset note
		
		dialog.setView(dialogView);
		dialog.setCancelable(true);
		dialog.setPositiveButton( data.getLabel("ok", "buttons") , new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialogInterface, int i) {
		        if ( checkPassword(fcontext, passwordField.getText().toString()) ) // password correct - reset it
		        {
		        	removePassword(fcontext, passwordField.getText().toString());
		        	UserPreferencesActivity upa = (UserPreferencesActivity) fcontext;
	        		upa.finish();
		        }
		        else // password wrong
		        {
		        	passwordField.setText("");
		        	Toast.makeText(fcontext, data.getLabel("incorrectPassword", "passwords"), Toast.LENGTH_SHORT).show();
		        }
			}
		});
		dialog.setNeutralButton( data.getLabel("resetPassword", "passwords") , new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialogInterface, int i) {
		        data.clearLockedTabs(); // unlock any locked tabs
		        removePassword(fcontext, getPassword(fcontext)); // then reset the password
	        	UserPreferencesActivity upa = (UserPreferencesActivity) fcontext;
        		upa.finish();
			}
		});
		dialog.setNegativeButton( data.getLabel("cancel", "buttons") , new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialogInterface, int i) {
		    	dialogInterface.dismiss();
			}
		});
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.show();
	}
	
	/**
	 * Launches the password entry dialog for file restores; restores the backup when the password is correct.
	 * @param context
	 * @param backup
	 */	
	public static void launchRestorePasswordDialog(Context context, final ZipFile backup)
	{
		final Context fcontext = context;
		final DataManager data = ((AtHomeApplication) context.getApplicationContext()).getData();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.dialog_tab_password, null);
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		
		// sets the texts
		dialog.setTitle( data.getLabel("warning", "notifications") );
		TextView textView = (TextView) dialogView.findViewById(R.id.dialogText);
		textView.setText( data.getLabel("enterPassword", "passwords") );
		final EditText passwordField = (EditText) dialogView.findViewById(R.id.dialogPassword);
		final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.setPasswordCheckBox);
		if (!isPasswordSet(context)) { // no password set currently - offer to adopt the backup's password
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setChecked(true);
			checkBox.setText( data.getLabel("setPasswordFromBackupNote", "passwords") );
		}
		
		dialog.setView(dialogView);
		dialog.setCancelable(true);
		dialog.setPositiveButton( data.getLabel("ok", "buttons") , new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialogInterface, int i) {
		        if ( data.checkBackupPassword(backup, passwordField.getText().toString()) ) // password correct - restore backup
		        {
		        	if ( (!isPasswordSet(fcontext)) && checkBox.isChecked() ) 
	        			setPassword(fcontext, passwordField.getText().toString()); // adopts the backup's password if no password was previously set
		        	
		        	data.extractBackup(backup); // do the actual restoring		        	
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			            ((MainActivity) fcontext).recreate();
			        else
			        	((MainActivity) fcontext).resume();
		        	
		        }
		        else // password wrong - don't restore any files
		        {
		        	passwordField.setText("");
		        	Toast.makeText(fcontext, data.getLabel("incorrectPassword", "passwords"), Toast.LENGTH_SHORT).show();
		        }
			}
		});		
		dialog.setNegativeButton( data.getLabel("cancel", "buttons") , new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialogInterface, int i) {
		    	dialogInterface.dismiss();
			}
		});
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.show();
	}
	
}
