/*
 * Keeps the stored alert list in step with incoming alert messages, using two DAOs: one for
 * current alerts and one logging item ids of removed alerts. parseIncomingNotification turns a
 * CMASMessage into an unsaved Alert, and processIncomingMessage decides whether to store it. Every
 * removal path (prune, clear, expire, replacement) goes through removeByItemId, which also records
 * the id in the previous-alert table; expireMessages trims that table to 20 rows. After changes,
 * syncActionBarAlertIcon shows or hides MainActivity's alert icon from the count of opted-in
 * alerts, and clear and expire broadcast ALERT_RECEIVED. Database errors are logged through NLog
 * and swallowed.
 */
package com.zalvora.notificationclient.Database.Alerts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.zalvora.notificationclient.Database.DatabaseHelper;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.MainDrawerAdapter;
import com.zalvora.notificationclient.NLog;
import com.zalvora.notificationclient.R;
import com.zalvora.vnelib.CMASMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class to process new CMAS messages received by the app.
 */

public class MessageProcessor {
	/**
	 * Both DAOs are fetched once in the constructor; if that throws, alertDao is set to null.
	 */
	private Dao<Alert, Integer> alertDao;
	private Dao<PreviousAlert, Integer> prevAlertDao;
	private Context context;
	/**
	 * Broadcast action sent by clearMessages and expireMessages only when at least one alert was
	 * removed.
	 */
	private static final String ALERT_RECEIVED = "com.zalvora.notificationclient.ALERT_RECEIVED";
	
	public MessageProcessor(Context context) {
		this.context = context;
		DatabaseHelper dbhelper = DatabaseHelper.getHelper(context);
		try {
			alertDao = dbhelper.getAlertDao();
			prevAlertDao = dbhelper.getPrevAlertDao();
		} catch (Exception e) {
			NLog.d(context, "Exception creating MessageProcessor getAlertDao(): " + e.toString());
			alertDao = null;
		}
    }

	/**
	 * Returns null rather than an empty list on failure; the callers below substitute an empty
	 * list or test for null.
	 */
	public List<Alert> getMessages() {
		List<Alert> retval = null;
		try {
			retval = alertDao.queryForAll();
		} catch (Exception e) {
			NLog.d(context, "Exception fetching alerts for MessageProcessor: " + e.toString());
			retval = null;
		}
		return retval;
	}
	
	private List<PreviousAlert> getPreviousItems() {
		List<PreviousAlert> retval = null;
		try {
			QueryBuilder<PreviousAlert, Integer> qb = prevAlertDao.queryBuilder();
			// Newest first, so expireMessages can keep the first 20 and drop the rest.
			qb.orderBy(PreviousAlert.ID_FIELD, false); // Sort descending
			PreparedQuery<PreviousAlert> pq = qb.prepare();
			retval = prevAlertDao.query(pq);	
		} catch (Exception e) {
			NLog.d(context, "Exception fetching alerts for MessageProcessor: " + e.toString());
			retval = null;
		}
		return retval;
	}
	
	/**
	 * Acts only when the enablePersistentAlertIcon resource parses as 1 and the activity and its
	 * icon exist. The update is posted through drawerList so it runs on that view's thread. Any
	 * exception, including a non-numeric resource, is ignored.
	 */
	private void syncActionBarAlertIcon() {
		try {
			boolean hasAlerts = getNumAlertsSubscribed() > 0;
			// Only update the icon when the persistent alert icon is enabled and the activity is shown
			if (Integer.parseInt(context.getString(R.string.enablePersistentAlertIcon)) == 1
					&& MainActivity.singleton != null && MainActivity.singleton.alert_icon != null) {
				// Final copy captured by the Runnable below.
				final boolean alert_icon_should_be_visible = hasAlerts;
				MainActivity.singleton.drawerList.post(new Runnable() {
					@Override
					public void run() {
						try {
							MainActivity.singleton.alert_icon.setEnabled(alert_icon_should_be_visible);
							MainActivity.singleton.alert_icon.setVisible(alert_icon_should_be_visible);
						} catch (Exception e) {  }
					}
				});
			}
		} catch (Exception e) { }
	}

	/**
	 * Removes every stored alert whose item id is absent from itemIds, e.g. stored a, b, c with
	 * itemIds [a, c] removes b. An empty list removes all of them, each recorded as a previous
	 * alert.
	 */
	public void pruneNotifications(ArrayList<String> itemIds) {
		List<Alert> allAlerts = getMessages();
		if (allAlerts == null) allAlerts = new ArrayList<Alert>();
		for(Alert a : allAlerts) {
			String itemId = a.itemid;
			if(!itemIds.contains(itemId)) {
				removeByItemId(itemId);
			}
		}
	}
	
	/**
	 * A failure also yields 0, which cannot be told apart from an empty table.
	 */
	public long getNumAlerts() {
		long retval = 0;
		
		try {
			retval = alertDao.countOf();
		} catch (Exception e) {
			NLog.e(context, "Exception fetching number of alerts for MessageProcessor: " + e.toString());
			retval = 0;
		}
		
		return retval;
	}
	
	/**
	 * Counts stored alerts that pass checkOptinPreferences, or 0 when alerts are switched off in
	 * MainDrawerAdapter.
	 */
	public long getNumAlertsSubscribed() {
		long retval = 0;
		
		// Check if all alerts are disabled
		if (!MainDrawerAdapter.isServiceEnabled("devEnableAlerts", "enableAlerts", R.string.enableAlerts)) {
			retval = 0;
		} else {			
			List<Alert> allAlerts = getMessages();
			for(Alert a : allAlerts) {
				if (checkOptinPreferences(a)) retval++;
			}
		}
		
		return retval;
	}

	/**
	 * All steps share one try block, so if the delete fails the item is not recorded as previous.
	 * The icon is resynced either way.
	 */
	public void removeByItemId(String itemid) {
		Alert a = getByItemId(itemid);
		try {
			alertDao.delete(a);
			
			// Clean up the previous alerts table while we're here, too.
			PreviousAlert pa = getPrevByItemId(itemid);
			if (pa != null) {
				prevAlertDao.delete(pa);
			}
			
			// Record the item as previously removed
			prevAlertDao.create(new PreviousAlert(itemid));
		} catch (Exception e) {
			NLog.e(context, "Exception deleting alert for MessageProcessor: " + e.toString());
		}
		
		syncActionBarAlertIcon();
	}
	
	/**
	 * Used only by the 20-row trim in expireMessages.
	 */
	private void removePrevByItemId(String itemid) {
		PreviousAlert a = getPrevByItemId(itemid);
		try {
			prevAlertDao.delete(a);
		} catch (Exception e) {
			NLog.e(context, "Exception deleting alert for MessageProcessor: " + e.toString());
		}
		
		syncActionBarAlertIcon();
	}
	
	/**
	 * Returns the first row with this item id, or null when none matches or the query fails;
	 * processIncomingMessage treats null as "not yet stored".
	 */
	public Alert getByItemId(String itemid) {
		Alert retval = null;
		
		try {
			QueryBuilder<Alert, Integer> qb = alertDao.queryBuilder();
			qb.where().eq(Alert.ITEMID_FIELD, itemid);
			PreparedQuery<Alert> pq = qb.prepare();
			retval = alertDao.queryForFirst(pq);
		} catch (Exception e) {
			NLog.e(context, "Exception getting alert item for MessageProcessor: " + e.toString());
		}
		
		return retval;
	}
	
	public PreviousAlert getPrevByItemId(String itemid) {
		PreviousAlert retval = null;
		
		try {
			QueryBuilder<PreviousAlert, Integer> qb = prevAlertDao.queryBuilder();
			qb.where().eq(PreviousAlert.ITEMID_FIELD, itemid);
			PreparedQuery<PreviousAlert> pq = qb.prepare();
			retval = prevAlertDao.queryForFirst(pq);
		} catch (Exception e) {
			NLog.e(context, "Exception getting alert item for MessageProcessor: " + e.toString());
		}
		
		return retval;
	}
	
	private void createMessage(Alert newAlert) {
		try {
			alertDao.create(newAlert);
		} catch (Exception e) {
			NLog.e(context, "Exception creating records for MessageProcessor: " + e.toString());
		}
		
		syncActionBarAlertIcon();
	}
	
	/**
	 * Presidential alerts always pass. Amber, extreme and severe pass unless their preference is
	 * set false, while monthly tests pass only when "rmt" is set true. CLASS_UNKNOWN never passes.
	 */
	private boolean checkOptinPreferences(Alert alertMessage) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    	boolean retval = false;
    	int alertClassification = alertMessage.getClassification();
    	
    	retval = (alertClassification == Alert.CLASS_AMBER && sp.getBoolean("amber", true))
    			|| (alertClassification == Alert.CLASS_EXTREME && sp.getBoolean("extreme_imminent", true))
    			|| (alertClassification == Alert.CLASS_SEVERE && sp.getBoolean("severe_imminent", true))
    			|| (alertClassification == Alert.CLASS_PRESIDENTIAL)
    			|| (alertClassification == Alert.CLASS_RMT && sp.getBoolean("rmt", false));
    	
    	return retval;
    }
	
	/**
	 * Returns true only when a row was written. Types 1 and 3 are stored once per item id; type 2
	 * is stored when new or replaces a stored alert whose text differs. Other types are ignored.
	 */
	public boolean processIncomingMessage(Alert alertMessage) {
		boolean retval = false;
		
		// Ignore expired notifications
		if (!alertMessage.getDateExpires().before(new Date())) {
		
	 		if ((alertMessage.message_type == 1) || (alertMessage.message_type == 3)) {
				// Create if doesn't exist
				Alert existingItem = getByItemId(alertMessage.itemid);
				if (existingItem == null) {
					createMessage(alertMessage);
					retval = true;
				}
			} else if (alertMessage.message_type == 2) {
				Alert existingItem = getByItemId(alertMessage.itemid);
				if (existingItem == null) {
					createMessage(alertMessage);
					retval = true;
				} else if (! existingItem.text_alert_message.equals(alertMessage.text_alert_message)) {
					// Example: stored text "A", incoming text "B" removes the old row, logs the id
					// as previous, then stores the new one and returns true.
					removeByItemId(alertMessage.itemid);
					createMessage(alertMessage);
					retval = true;
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * Builds an unsaved Alert from the message fields, with expireTime in seconds. On any
	 * exception while copying, it returns null; storing is left to processIncomingMessage.
	 */
	public Alert parseIncomingNotification(String itemid, long expireTime, CMASMessage message) {
		Alert data = new Alert(itemid);
		try {
			data.itemid = itemid;
			data.message_type = message.message_type;
			data.message_number = message.message_number;
			data.severity = message.severity;
			data.urgency = message.urgency;
			data.certainty = message.certainty;
			data.special_handling = message.special_handling;
			data.text_language = message.text_language;
			data.text_alert_message = message.text_alert_message;
			data.cap_view_uri = message.cap_view_uri;
			data.expires = expireTime;
		} catch (Exception e) {
			NLog.e(context, "Error trying to parse notification message structure: " + e.toString());
			data = null;
		}
		return data;
	}
	
	// Remove all alerts except monthly tests
	public void clearMessages() {
		List<Alert> alerts = getMessages();
		if (alerts == null) alerts = new ArrayList<Alert>();
		
		boolean alertsRemoved = false;
		for (Alert thisAlert : alerts) {
			// Monthly test alerts are kept
			if (thisAlert.message_type == 3) continue;
			
			removeByItemId(thisAlert.itemid);
			alertsRemoved = true;
		}
		
		// The icon is resynced below whether or not anything was removed.
		if (alertsRemoved) {
			Intent i = new Intent();
			i.setAction(ALERT_RECEIVED);
			context.sendBroadcast(i);
		}
		
		syncActionBarAlertIcon();
	}
	
	/**
	 * Removes alerts whose expiry has passed, trims the previous-alert log, then broadcasts and
	 * resyncs the icon. When the alert list cannot be read, only an error is logged.
	 */
	public void expireMessages() {
		List<Alert> alerts = getMessages();
		
		boolean hasExpires = false;
		if (alerts != null) {
            for (Alert thisAlert : alerts) {
                Date expireDate = thisAlert.getDateExpires();

                if (expireDate.before(new Date())) {
                    removeByItemId(thisAlert.itemid);
                    hasExpires = true;
                }
            }

            // Keep only the 20 newest previous alerts
            List<PreviousAlert> palerts = getPreviousItems();
            if (palerts == null) palerts = new ArrayList<PreviousAlert>();
            int idx = 0;
            for (PreviousAlert thisAlert : palerts) {
                // idx is 1-based after the increment, so rows 21 onward are removed; with 23 rows,
                // the 3 oldest go.
                if (++idx > 20) removePrevByItemId(thisAlert.itemid);
            }

            if (hasExpires) {
                Intent i = new Intent();
                i.setAction(ALERT_RECEIVED);
                context.sendBroadcast(i);
            }

            syncActionBarAlertIcon();
        }
        else {
            Log.e("NotificationClient", "Message process: alerts are null, check DBUpgrade logs");
        }
	}
}
