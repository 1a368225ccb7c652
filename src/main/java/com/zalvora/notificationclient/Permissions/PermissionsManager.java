package com.zalvora.notificationclient.Permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.zalvora.notificationclient.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Class used to manage Marshmallow Permissions.  This class is structured to make it easier to create dialogs to
 * show to a user and manage the permissions process.
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionsManager
{
	/**
	 * The phone request code is shared by CALL_PHONE and READ_PHONE_STATE, so a result handler
	 * cannot tell those two apart by code.
	 */
	public static final int LOCATION_PERMISSION_REQUEST_CODE = 0;
	public static final int PHONE_PERMISSION_REQUEST_CODE = 1;

	/**
	 * These must stay compile-time constants because createMessage and createTitle use them as
	 * switch case labels.
	 */
	static final String CALL_PERMISSION = Manifest.permission.CALL_PHONE;
	static final String READ_PHONE_STATE_PERMISSION = Manifest.permission.READ_PHONE_STATE;
	static final String LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;


	/**
	 * This routine is called by the application when a permission is not granted.  It shows a dialog explaining
	 * why the permission is needed, from which the user can go on to request the permission.
	 * @param permissionName is the string name of the permission being requested
	 * @param context is the context used to start this permission process.  It is used to start the dialog
	 * @param requestCode is the request code used to start the permission process.
	 */
	void requestPermissionAllow(String permissionName, Context context, int requestCode)
	{
		// When the permission is already granted nothing is shown.
		int permissionCheck = ContextCompat.checkSelfPermission(context, permissionName);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			String title = createTitle(permissionName);
			String message = createMessage(permissionName);
			showExplanation(title, message, permissionName, context, requestCode);
		}
	}

	@NonNull
	private String createMessage(String permissionName)
	{
		String message;
		// A switch on a String throws NullPointerException for a null name.
		switch (permissionName) {
			case LOCATION_PERMISSION:
				message = "In order to provide you with emergency alerts based on your location and information about your connection you must " +
						"allow Location permission. Select 'Settings' to allow Location permission";
				break;

			case CALL_PERMISSION:
			case READ_PHONE_STATE_PERMISSION:
				message = "In order to create Subscriber ID and call support you must " +
						"allow Phone permission. Select 'Settings' to allow Phone permission";
				break;

			default:
				// An unknown permission gets an empty message under the generic title.
				message = "";
		}

		return message;
	}

	@NonNull
	private String createTitle(String permissionName)
	{
		String title;
		switch (permissionName)
		{
			case LOCATION_PERMISSION:
				title = "Location Permission Needed";
				break;

			case CALL_PERMISSION:
			case READ_PHONE_STATE_PERMISSION:
				title = "Phone Permission Needed";
				break;

			default:
				title = "Permission Needed";
				break;
		}

		return title;
	}


	/**
	 * Method which creates a message asking the user if we should bring up a dialog to ask an app to allow a permission.
	 *
	 * @param title is the title of the message
	 * @param message is the message to display to the user about the request
	 * @param permissionType is the string name of the permission being requested
	 * @param context is the context used to start this permission process.
	 * @param requestCode is the request code used to start the permission process.
	 */
	private void showExplanation(String title, String message, String permissionType, Context context, int requestCode)
	{
		// Here we put the message in a dialog box, and give the user a chance to agree or reject the permission

		Intent dialogIntent = PermissionDialog.getStartIntent(title, message, permissionType, context, requestCode);
		// A null Intent means a dialog for this permission is already showing, so no second one is
		// started.
		if (dialogIntent != null)
		{
			context.startActivity(dialogIntent);
		}
	}


	/**
	 * Store the user's wish to never be asked for this permission again in shared preferences.
	 *
	 * @param permissionType is the string names of the permission
	 * @param context is the context to use when updating the shared preference
	 */
	void dismissForever(String permissionType, Context context)
	{
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		// The key is the resource prefix followed by the permission name. It must match the key
		// built in PermissionsUtility.dismissedForever, or the dismissal is never seen.
		String key = context.getResources().getString(R.string.dismissPermission)+ permissionType;
		edit.putBoolean(key, true);
		// apply() updates the in-memory preferences at once and writes to disk later, so a
		// following read in this process already sees true.
		edit.apply();
	}


	/**
	 * Method which actually makes the system call to request the permissions
	 *
	 * @param permissionName is the string name of the permission being requested
	 * @param context is the context used to start this permission process.
	 * @param requestCode is the request code used to start the permission process.
	 */
	void requestPermission(String permissionName, Context context, int requestCode)
	{
		// The context must be an Activity, or the cast throws ClassCastException.
		ActivityCompat.requestPermissions((Activity)context, new String[] {permissionName}, requestCode);
	}

	/**
	 * Source retention means these annotations only drive compile-time checks and are absent from
	 * the class file.
	 */
	@IntDef({LOCATION_PERMISSION_REQUEST_CODE, PHONE_PERMISSION_REQUEST_CODE})
	@Retention(RetentionPolicy.SOURCE)
	@interface PermissionRequestCode
	{
	}

	@StringDef({LOCATION_PERMISSION, CALL_PERMISSION, READ_PHONE_STATE_PERMISSION})
	@Retention(RetentionPolicy.SOURCE)
	@interface PermissionType
	{
	}

}
