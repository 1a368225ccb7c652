package com.zalvora.notificationclient.Permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.R;

import java.util.HashMap;

/**
 * Dialog which asks the user to allow or dismiss a permission.
 */
public class PermissionDialog extends Activity implements DialogInterface.OnClickListener
{
	private static final String TITLE_TAG = "title";
	private static final String MESSAGE_TAG = "message";
	private static final String REQUEST_CODE_TAG = "request_code";
	private static final String PERMISSION_TAG = "permissions";

	/**
	 * Shared by every dialog instance in the process and keyed by permission name. It is true from
	 * onCreate until onStop, so a second request for the same permission gets no Intent.
	 */
	private static HashMap<String, Boolean> isRunning = new HashMap<>();

	private String permissionType;
	private int requestCode;

	/**
	 * Method which creates an {@code Intent} to start this {@code Activity}
	 *
	 * @param title             is the {@code CharSequence} title of the dialog being created
	 * @param message           is the {@code CharSequence} message to display in the dialog
	 * @param permissionName    is the permission name and id
	 * @param context           is the {@code Context} of the class starting this dialog
	 * @param requestCode       is the request code used to start the permission process
	 * @return  The {@code Intent} used to start this {@code Activity}, or null if a dialog is already running for the permission
	 */
	@Nullable
	public static Intent getStartIntent(String title, String message, String permissionName, Context context,
											int requestCode)
	{
		Intent dialogIntent;
		// Checking containsKey first keeps get() from returning null, which would throw when
		// unboxed into the condition.
		if (isRunning.containsKey(permissionName) && isRunning.get(permissionName))
		{
			// Dialog is already running for this permission
			dialogIntent = null;
		}
		else
		{
			dialogIntent = new Intent (context, PermissionDialog.class);
			dialogIntent.putExtra(TITLE_TAG, title);
			dialogIntent.putExtra(MESSAGE_TAG, message);
			dialogIntent.putExtra(PERMISSION_TAG, permissionName);
			dialogIntent.putExtra(REQUEST_CODE_TAG, requestCode);

			// Needed because the caller's context may not be an Activity. PermissionsUtility
			// starts this from a background thread with whatever context it was given.
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return dialogIntent;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Retrieve data from intent
		Bundle params = getIntent().getExtras();
		String title = params.getString(TITLE_TAG);
		String message = params.getString(MESSAGE_TAG);
		permissionType = params.getString(PERMISSION_TAG);
		requestCode = params.getInt(REQUEST_CODE_TAG);
		// Set before the dialog shows. It is cleared in onStop, whichever way the activity leaves
		// the screen.
		isRunning.put(permissionType, true);

		// Create dialog
		String ok_text = "Settings";
		String forget = "Dismiss";
		String forever = "Dismiss Forever";
		AlertDialog ad = createAlert(title, message, ok_text, forget, forever);

		//Launch Dialog
		ad.show();
	}


	/**
	 * Method to create an  alert dialog box
	 *
	 * @param title   is the title of this dialog
	 * @param message is the message in the dialog
	 * @param okText  is the text to display on what corresponds to the "OK" button
	 * @param forgetText is the text to display on what corresponds to the Neutral button to dismiss the request this time
	 * @param forever is the text to display on what corresponds to the Cancel button
	 *
	 * @return The alert dialog created
	 */
	private AlertDialog createAlert(String title, String message, String okText, String forgetText, String forever)
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setTitle(title);
		ad.setMessage(message);

		ad.setIcon(R.drawable.ic_launcher);

		//button action and text
		ad.setButton(DialogInterface.BUTTON_POSITIVE, okText, this);
		ad.setButton(DialogInterface.BUTTON_NEUTRAL, forgetText, this);
		ad.setButton(DialogInterface.BUTTON_NEGATIVE, forever, this);
		// Only the three buttons should close the dialog, and every button path ends in finish().
		ad.setCanceledOnTouchOutside(false);

		return ad;
	}


	/**
	 * Method which requests this permission from the system
	 */
	private void allowPermission(Context context)
	{
		new PermissionsManager().requestPermission(permissionType, context, requestCode);
	}


	/**
	 * Dismiss this permission
	 *
	 * @param context is the {@code Context} to use for permission
	 */
	private void dismissForever(Context context)
	{
		PermissionsManager pm = new PermissionsManager();
		pm.dismissForever(permissionType, context);
	}


	@Override
	protected void onStop()
	{
		// Clearing the flag here lets a later check show the dialog again after this one is gone.
		isRunning.put(permissionType, false);
		super.onStop();
	}


	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
			case DialogInterface.BUTTON_POSITIVE:
				// The system delivers the permission result to the Activity passed here. The main
				// activity receives it when one exists; otherwise this activity is used, since
				// requestPermission casts the context to Activity.
				Context context = (MainActivity.singleton == null ? this : MainActivity.singleton);
				allowPermission(context);
				break;

			case DialogInterface.BUTTON_NEUTRAL:
				// This is the forget this one time button
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				// Stores a preference flag that PermissionsUtility reads to stop asking for this
				// permission.
				dismissForever(this);
				break;
		}

		// Runs for every button, including the neutral one, so the activity never stays behind its
		// dialog.
		finish();
	}
}
