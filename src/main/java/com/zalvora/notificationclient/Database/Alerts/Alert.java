/*
 * An ORMLite table row for one received alert, holding its coded message fields, text, an optional
 * view URI and an expiry in seconds. getClassification and typeToString run the same branch order
 * over special_handling, message_type, severity and urgency. One returns a class constant and the
 * other returns a display label. Equality compares only the alert text.
 */
package com.zalvora.notificationclient.Database.Alerts;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Representation for CMAS messages stored in the application's database.
 */

@DatabaseTable
public class Alert {
	/**
	 * Assigned by the database when the row is created, so it stays 0 on objects that were never
	 * stored.
	 */
	@DatabaseField(generatedId = true)
	public int id;
	
	/**
	 * Required column, and the key MessageProcessor uses to find, replace and remove alerts.
	 */
	@DatabaseField(columnName = ITEMID_FIELD, canBeNull = false)
	public String itemid;

	@DatabaseField(columnName = MESSAGE_TYPE_FIELD, canBeNull = false)
	public long message_type;

	@DatabaseField(columnName = MESSAGE_NUMBER_FIELD, canBeNull = false)
	public String message_number;

	@DatabaseField(columnName = SEVERITY_FIELD, canBeNull = false)
	public long severity;
	
	@DatabaseField(columnName = URGENCY_FIELD, canBeNull = false)
	public long urgency;
	
	@DatabaseField(columnName = CERTAINTY_FIELD, canBeNull = false)
	public long certainty;
	
	@DatabaseField(columnName = SPECIAL_HANDLING_FIELD, canBeNull = false)
	public long special_handling;
	
	@DatabaseField(columnName = TEXT_LANGUAGE_FIELD, canBeNull = false)
	public long text_language;
	
	@DatabaseField(columnName = TEXT_ALERT_MESSAGE_FIELD, canBeNull = false)
	public String text_alert_message;

	/**
	 * Unlike the coded fields above, this column may be null.
	 */
	@DatabaseField(columnName = CAP_VIEW_URI)
	public String cap_view_uri;
	
	/**
	 * Seconds since the epoch, not milliseconds; getDateExpires scales it.
	 */
	@DatabaseField(columnName = EXPIRE_FIELD)
	public long expires;
	
	Alert() {
		// Needed by ORMLite
	}

	/**
	 * Copies each argument into its field; note that message_type comes before message_number in
	 * the parameter order.
	 */
	public Alert(String itemid,
				 long message_type,
				 String message_number,
				 long severity,
				 long urgency,
				 long certainty,
				 long special_handling,
				 long text_language,
				 String text_alert_message,
				 String cap_view_uri,
				 long expires) {
		this.itemid = itemid;
		this.message_number = message_number;
		this.message_type = message_type;
		this.severity = severity;
		this.urgency = urgency;
		this.certainty = certainty;
		this.special_handling = special_handling;
		this.text_language = text_language;
		this.text_alert_message = text_alert_message;
		this.cap_view_uri = cap_view_uri;
		this.expires = expires;
	}
	
	/**
	 * Leaves every other field at 0 or null; parseIncomingNotification fills them in afterwards.
	 */
	public Alert(String itemid) {
		this.itemid = itemid;
	}
	
	// Two alerts are equal when they carry the same alert text
	@Override
	public boolean equals(Object o) {
		// Requires the exact same runtime class, then compares text only, so two alerts with
		// different item ids but identical text are equal.
		return o != null && o.getClass() == this.getClass() && text_alert_message.equals(((Alert)o).text_alert_message);
	}

	public Date getDateExpires() {
		// Converts seconds to milliseconds, e.g. expires 60 gives a Date 60000 ms after the epoch.
		return new Date(expires * 1000);
	}
	/**
	 * Values returned by getClassification and matched against user preferences in
	 * MessageProcessor.checkOptinPreferences.
	 */
	public static final int CLASS_PRESIDENTIAL = 1;
	public static final int CLASS_EXTREME = 2;
	public static final int CLASS_SEVERE = 3;
	public static final int CLASS_AMBER = 4;
	public static final int CLASS_RMT = 5;
	private static final int CLASS_UNKNOWN = 0;
	
	public int getClassification() {
		int retval = CLASS_UNKNOWN;
		
		// The test branch comes first, so special_handling 3 or message_type 3 wins even when
		// severity is set. With special_handling 0 and severity 1, urgency 2 gives CLASS_SEVERE
		// and any other urgency gives CLASS_EXTREME. When no branch matches, the result is
		// CLASS_UNKNOWN.
		if (special_handling == 3 || message_type == 3) {
			retval = CLASS_RMT;
		} else if (special_handling == 1) {
			retval = CLASS_PRESIDENTIAL;
		} else if (special_handling == 2) {
			retval = CLASS_AMBER;
		} else if (severity == 2) {
			retval = CLASS_SEVERE;
		} else if (severity == 1) {
			if (urgency == 2) {
				retval = CLASS_SEVERE;
			} else {
				retval = CLASS_EXTREME;
			}
		}
		return retval;
	}
	
	public String typeToString() {
		String retval = "Unknown";
		// Mirrors getClassification branch for branch so the label agrees with the class; change
		// both together.
		if (special_handling == 3 || message_type == 3) {
			retval = "Required Monthly Test";
		} else if (special_handling == 1) {
			retval = "Presidential Alert";
		} else if (special_handling == 2) {
			retval = "Amber Alert";
		} else if (severity == 2) {
			retval = "Severe Imminent Threat";
		} else if (severity == 1) {
			if (urgency == 2) {
				retval = "Severe Imminent Threat";
			} else {
				retval = "Extreme Imminent Threat";
			}
		}
		
		return retval;
	}
	
	/**
	 * Public because MessageProcessor builds item-id queries on it; the other names are used only
	 * by the annotations above.
	 */
	public static final String ITEMID_FIELD = "itemid";
	private static final String MESSAGE_TYPE_FIELD = "message_type";
	private static final String MESSAGE_NUMBER_FIELD = "message_number";

	private static final String SEVERITY_FIELD = "severity";
	private static final String URGENCY_FIELD = "urgency";
	private static final String CERTAINTY_FIELD = "certainty";
	private static final String SPECIAL_HANDLING_FIELD = "special_handling";
	private static final String TEXT_LANGUAGE_FIELD = "text_language";
	private static final String TEXT_ALERT_MESSAGE_FIELD = "text_alert_message";
	private static final String CAP_VIEW_URI = "cap_view_uri";
	private static final String EXPIRE_FIELD = "expires";
}
