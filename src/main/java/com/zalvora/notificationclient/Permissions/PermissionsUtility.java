package com.zalvora.notificationclient.Permissions;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;

import com.zalvora.notificationclient.R;

/**
 * Utility methods used to help manage permissions in NotificationClient
 */
public class PermissionsUtility
{
	/**
	 * Method which checks if Notification client has permission to use location services
	 *
	 * @param context is the {@code Context} to use when requesting permissions
	 * @return {@code boolean}  true if permission is not allowed
	 */
	public static boolean locationPermissionsRejected(Context context)
	{
		// Counts as rejected only when both fine and coarse location are denied; coarse alone is
		// enough to return false. The request that follows always asks for fine location.
		final boolean wasRejected = ((ActivityCompat.checkSelfPermission (context, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) &&
				(ActivityCompat.checkSelfPermission (context, Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED));

		// This is a side effect of the check: the explanation dialog may be started even though
		// callers only want the boolean.
		askForPermissionIfRejectedAsync (context, wasRejected, Manifest.permission.ACCESS_FINE_LOCATION,
				PermissionsManager.LOCATION_PERMISSION_REQUEST_CODE);

		return (wasRejected);
	}


	/**
	 * Method which checks if Notification client has permission to make a call
	 *
	 * @param context is the {@code Context} to use when requesting permissions
	 * @return {@code boolean}  true if permission is not allowed
	 */
	public static boolean callPermissionsRejected(Context context)
	{
		// Shares the phone request code with READ_PHONE_STATE.
		final boolean wasRejected = (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
				!= PackageManager.PERMISSION_GRANTED);

		askForPermissionIfRejectedAsync(context, wasRejected, Manifest.permission.CALL_PHONE,
				PermissionsManager.PHONE_PERMISSION_REQUEST_CODE);

		return (wasRejected);
	}


	/**
	 * Method which checks if Notification client has permission to read phone state
	 *
	 * @param context is the {@code Context} to use when requesting permissions
	 * @return {@code boolean}  true if permission is not allowed
	 */
	public static boolean readPhoneStatePermissionRejected(Context context)
	{
		// This checks READ_PHONE_STATE and uses the phone request code.
		final boolean wasRejected = (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED);

		askForPermissionIfRejectedAsync(context, wasRejected, Manifest.permission.READ_PHONE_STATE,
				PermissionsManager.PHONE_PERMISSION_REQUEST_CODE);

		return (wasRejected);
	}

	/**
	 * This method will return if READ_PHONE_STATE is rejected, it will NOT call
	 * permission request
	 *
	 * @param context is the {@code Context} used to check the permission
	 * @return true if permission check returns not granted
	 */
	public static boolean readPhoneStatePermissionRejectedWithoutPermissionAsk(Context context)
	{
		// Same check as above, but it never starts the dialog or reads the dismissed-forever flag.
		return (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED);
	}


	/**
	 * Method which will start check to allow permissions asynchronously if the permission is rejected
	 *
	 * @param context is the {@code Context} to use when requesting permissions
	 * @param permissionRejected is a boolean used to determine if a permissions request should be made
	 * @param permissionType is the string name of the permission being requested to check if user has dismissed it forever
	 * @param requestCode is the request code used when initiating the permission process..
	 */
	private static void askForPermissionIfRejectedAsync(final Context context, boolean permissionRejected,
														final String permissionType, final int requestCode)
	{
		// The dismissed-forever flag is read on the caller's thread, before any thread is created.
		// No thread starts when the permission is granted.
		if ((permissionRejected) && (!dismissedForever(permissionType, context)))
		{
			// The method returns before the dialog appears, and the caller's return value reflects
			// the state at the moment of the call.
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					PermissionsManager pm = new PermissionsManager();
					pm.requestPermissionAllow(permissionType, context, requestCode);
				}
			});

			thread.start();
		}
	}

	// Determine if the feature has been dismissed forever
	private static boolean dismissedForever(String permissionType, Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = context.getResources().getString(R.string.dismissPermission)+ permissionType;

		// Defaults to false, so a permission counts as dismissed only after dismissForever has
		// stored true.
		boolean result = prefs.getBoolean(key, false);

		return result;
	}
}
