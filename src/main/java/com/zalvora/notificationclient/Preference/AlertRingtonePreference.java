/*
 * Shows a single-choice dialog listing an optional bundled alert sound, a "Silent" entry, and the
 * device sounds of one ringtone type sorted by title. Clicking an entry previews it and records
 * its URI string, and Save persists that string once the change listener accepts it. The sounds
 * map is filled while the dialog is built, and clickItem reads it later, so its order must match
 * the dialog's item indexes.
 */
package com.zalvora.notificationclient.Preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.zalvora.notificationclient.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A dialog preference that can play the alert ringtone that was clicked
 */
public class AlertRingtonePreference extends DialogPreference
{

	private final Context context;
	private final int ringtoneType;
	private final boolean showFema;
	private final Map<String, Uri> sounds;
	private Ringtone ringtone;
	private String currentValue;

	public AlertRingtonePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.context = context;
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.ExtraRingtonePreference, 0, 0);

		// LinkedHashMap keeps insertion order, so position N in the map is item N in the dialog.
		sounds = new LinkedHashMap<>();
		// Reads attributes by their index in the styleable array; without them the type is
		// notification sounds and the bundled sound is shown.
		ringtoneType = typedArray.getInt(0, RingtoneManager.TYPE_NOTIFICATION);
		showFema = typedArray.getBoolean(1, true);
		typedArray.recycle();
	}

	public String getValue()
	{
		return currentValue;
	}

	private Uri getUriForFema()
	{
		return Uri.parse("android.resource://" + context.getPackageName() + "/raw/alert");
	}

	private Map<String, Uri> getRingtones(int ringtoneType)
	{
		// TreeMap sorts entries by title, and a repeated title keeps only the last URI read.
		Map<String, Uri> ringtonesList = new TreeMap<>();
		String notificationTitle;
		Uri notificationUri;

		RingtoneManager ringtoneManager = new RingtoneManager(context);

		ringtoneManager.setType(ringtoneType);

		Cursor cursor = ringtoneManager.getCursor();
		while (cursor.moveToNext())
		{
			// Column 1 of the RingtoneManager cursor holds the title.
			notificationTitle = cursor.getString(1);
			notificationUri = ringtoneManager.getRingtoneUri(cursor.getPosition());

			ringtonesList.put(notificationTitle, notificationUri);
		}

		cursor.close();
		return ringtonesList;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		if (showFema)
			sounds.put("FEMA Alert", getUriForFema());
		// An empty URI means silence: clickItem plays nothing for it but still stores "".
		sounds.put("Silent", Uri.parse(""));
		sounds.putAll(getRingtones(ringtoneType));

		final CharSequence[] titleArray = sounds.keySet().toArray(new String[0]);
		final List<Uri> uriArray = new ArrayList<>(sounds.values());
		int currentIndex = 0;
		if (currentValue != null)
		{
			// Gives -1 when the saved URI is not listed, so no item starts checked.
			currentIndex = uriArray.indexOf(Uri.parse(currentValue));
		}

		builder.setSingleChoiceItems(titleArray, currentIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				clickItem(which);
			}
		});

		builder.setPositiveButton("Save", this);
		builder.setNegativeButton("Cancel", this);
	}

	private void clickItem(int which)
	{
		if (ringtone != null)
		{
			// Stops the previous preview so only one sound plays at a time.
			ringtone.stop();
		}

		// Rebuilt from the same map, so which=1 is "Silent" when the bundled sound is first, and 0
		// otherwise.
		final List<Uri> uriArray = new ArrayList<>(sounds.values());
		final Uri uri = uriArray.get(which);
		if (uri != null)
		{
			if (uri.toString().length() > 0)
			{
				ringtone = RingtoneManager.getRingtone(context, uri);
				if (ringtone != null)
					ringtone.play();
			}
			currentValue = uri.toString();
		}
		else
		{
			currentValue = null;
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);

		if (ringtone != null)
		{
			ringtone.stop();
		}

		if (positiveResult)
		{
			// If the listener rejects the value, nothing is saved.
			if (callChangeListener(currentValue))
			{
				persistString(currentValue);
				notifyChanged();
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {

			// When there is nothing to restore, currentValue stays null and the first item is
			// checked.
			currentValue = getPersistedString("");
		}
	}
}
