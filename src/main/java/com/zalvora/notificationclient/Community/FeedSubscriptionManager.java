/*
 * Keeps the feeds the user follows in two in-memory maps, one for feeds that raise notifications
 * and one for feeds that don't, and mirrors both to default shared preferences as space-separated
 * id lists. The constructor starts a background rebuild from those preferences and the processor's
 * feed map. Every public query or change first waits for that rebuild through a one-permit
 * semaphore. Subscribe and unsubscribe calls move an id between the maps, schedule a coalesced
 * background save, and tell NotificationSyncService about feeds that were newly added or fully
 * removed.
 */
package com.zalvora.notificationclient.Community;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.zalvora.notificationclient.Database.Community.CommunityAlertsProcessor;
import com.zalvora.notificationclient.Database.Community.CommunityFeeds;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.NotificationSyncService;
import com.zalvora.notificationclient.ZalvoraUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Semaphore;

public class FeedSubscriptionManager {
	
	/**
	 * Guarded by its own monitor: tr is the running save thread or null, and again asks that
	 * thread to run one more pass before it exits.
	 */
	private class Thread_holder{
		public Thread tr = null;
		public boolean again = false;
	}
	
	
	public CommunityAlertsProcessor cap = null;
	private Context context;
	/**
	 * Prefix for per-feed password keys; the feed id is appended, so feed 12 gets a key ending in
	 * 12.
	 */
	private static final String subscribedPasswordKey = "subscribedFeedPassword-";
	/**
	 * One permit, held from the moment reinitialize is called until its background thread finishes
	 * rebuilding; fair ordering lets waiters pass in arrival order.
	 */
	private final Semaphore initialization_lock = new Semaphore(1, true);
	/**
	 * Snapshot of every feed the processor knows, keyed by id; refilled on each rebuild and used
	 * to resolve ids passed to subscribe calls.
	 */
	private final HashMap<Integer, CommunityFeeds> all_feeds = new HashMap<Integer, CommunityFeeds>();
	/**
	 * Subscribed ids map to their feed, or to null when a subscribe call passed an id absent from
	 * all_feeds; each access locks the map itself.
	 */
	private final HashMap<Integer, CommunityFeeds> subscribedWithNotifications = new HashMap<Integer, CommunityFeeds>();
	private final HashMap<Integer, CommunityFeeds> subscribedWithoutNotifications = new HashMap<Integer, CommunityFeeds>();
	private final Thread_holder save_thread = new Thread_holder();
	
	public FeedSubscriptionManager(Context context, CommunityAlertsProcessor cap) {
		this.context = context;
		this.cap = cap;
		reinitialize();
	}
	
	/**
	 * Blocks until no rebuild holds the permit, then gives it straight back so callers don't
	 * serialize with each other; an interrupt makes it return without waiting.
	 */
	private void ensureInitializationIsComplete(){
		try{
			initialization_lock.acquire();
			initialization_lock.release();
		} catch(InterruptedException ie){
			
		}
	}
	
	/**
	 * Persist the set of subscribed feeds.
	 * Ensures that only one save thread is started, and that any other thread after that in the queue will
	 * just do a save.
	 */
	private void save(){
		boolean new_thread = false;
		synchronized(save_thread){
			// A running thread will see again set and do another full pass, so this request needs
			// no thread of its own.
			if(save_thread.tr != null)
				save_thread.again = true;
			else
				new_thread = true;
			if(new_thread){
				save_thread.tr = new Thread(new Runnable(){
					public void run(){
						// Each pass writes a fresh snapshot of both maps, so changes made while a
						// pass runs are picked up by the next pass.
						while(true){
							// Saving before a rebuild finishes would write half-built maps over
							// the stored lists.
							ensureInitializationIsComplete();
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor edit = prefs.edit();		
							String feedIds = "";
						
							synchronized (subscribedWithNotifications){
								for (Map.Entry<Integer, CommunityFeeds> pair : subscribedWithNotifications.entrySet()) {
									// Builds ids separated by single spaces, e.g. keys 3 and 7
									// give "3 7"; an empty map stores an empty string, which the
									// rebuild reads as no feeds.
									feedIds = feedIds + (feedIds.equals("") ? "" : " ")
											+ pair.getKey();
									CommunityFeeds feed = pair.getValue();
									// Only feeds with a non-empty password get a stored copy; the
									// rebuild compares this copy with the feed's current password
									// to detect a change.
									if(feed != null && feed.password != null && !feed.password.equals("")){
										edit.putString(subscribedPasswordKey+feed.id, feed.password);
									}
								}
							}
							edit.putString("subscribedFeeds", feedIds);
							edit.apply();
							// Reset so the second list starts empty; the same editor is reused and
							// applied a second time.
							feedIds = "";
						
							synchronized (subscribedWithoutNotifications){
								for (Map.Entry<Integer, CommunityFeeds> pair : subscribedWithoutNotifications.entrySet()) {
									feedIds = feedIds + (feedIds.equals("") ? "" : " ")
											+ pair.getKey();
									CommunityFeeds feed = pair.getValue();
									if(feed != null && feed.password != null && !feed.password.equals("")){
										edit.putString(subscribedPasswordKey+feed.id, feed.password);
									}
								}
							}
							edit.putString("subscribedFeedsWithoutNotification", feedIds);
							edit.apply();
	
							// Checking again and clearing tr under the same lock save() uses means
							// a new request either rides on another pass here or finds tr null and
							// starts a fresh thread.
							synchronized(save_thread){
								if(!save_thread.again){
									save_thread.tr = null;
									return;
								}
								save_thread.again = false;
							}
						}
					}
				});
				save_thread.tr.start();
			}
		}
	}	
	
	/**
	 * Takes the permit on the calling thread, so calls made afterwards on any thread block until
	 * the background rebuild releases it. The rebuild keeps a stored id only if the feed exists,
	 * is enabled, and either ignores password changes or its stored password still matches; e.g.
	 * stored "3 7 12" with feed 7 unknown leaves "3 12". When doSave is true, the filtered lists
	 * are written back.
	 */
	public void reinitialize(final boolean doSave){
		Log.i("VFeedSubscriptionManager", "Re-initializing, acquiring lock ");
		try{
			// The rebuild reads the saved lists, so a save still running has to land first.
			Thread pendingSave = save_thread.tr;
			if(pendingSave != null)
				pendingSave.join();
			// Acquired here rather than inside the thread so the permit is already taken when this
			// method returns.
			initialization_lock.acquire();
		}catch(InterruptedException e){
			
		}
		Log.i("VFeedSubscriptionManager", "Re-initializing, lock acquired");
		new Thread(new Runnable(){
			public void run(){
				Log.i("VFeedSubscriptionManager", "Performing reinitialization");
				
				// Falls back to the main activity when no context was supplied.
				if(context == null){
					context = MainActivity.singleton;
				}
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String feeds = prefs.getString("subscribedFeeds", "");
				String newFeeds = "";
				Scanner s = new Scanner(feeds);
				
				all_feeds.clear();
				// Refreshed before parsing so ids of feeds that no longer exist resolve to null
				// and are dropped.
				all_feeds.putAll(cap.getAllFeedsMap());
				subscribedWithNotifications.clear();
				// Parsing stops at the first token that is not an int, so anything after it is
				// ignored.
				while(s.hasNextInt()){
					Integer feed_id = s.nextInt();
					CommunityFeeds feed = all_feeds.get(feed_id);
					if(feed != null){
						if(feed.enabled){
							// A feed flagged to unsubscribe on invalid password stays only if the
							// password saved at subscribe time equals its current one; a missing
							// saved copy reads as an empty string.
							if(!feed.unsubscribe_on_invalid_password || prefs.getString(subscribedPasswordKey+feed.id, "").equals(feed.password)){
								subscribedWithNotifications.put(feed_id, feed);
								newFeeds = newFeeds + (newFeeds.equals("") ? "" : " ") + feed_id.toString();
							}else{
								Log.d("VFeedSubscriptionManager", "Not resubscribing "+feed.name +" because the password for this feed has changed ");
								// The dropped feed is reported to the sync service with the same
								// unsubscribedFeedId extra that unsubscribeFeed sends.
								Intent serviceIntent = new Intent(context, NotificationSyncService.class);
								serviceIntent.putExtra("unsubscribedFeedId", feed.id);
								context.startService(serviceIntent);
							}								
						}
					}
				}
				
				// Same filtering as above, applied to the list of feeds followed without
				// notifications.
				String noNotifFeeds = prefs.getString("subscribedFeedsWithoutNotification", "");
				String newNoNotifFeeds = "";
				Scanner s2 = new Scanner(noNotifFeeds);
				subscribedWithoutNotifications.clear();
				while(s2.hasNextInt()){
					Integer feed_id = s2.nextInt();
					CommunityFeeds feed = all_feeds.get(feed_id);
					if(feed != null){
						if(feed.enabled){
							if(!feed.unsubscribe_on_invalid_password ||
									prefs.getString(subscribedPasswordKey+feed.id, "").equals(feed.password)){
								subscribedWithoutNotifications.put(feed_id, feed);
								newNoNotifFeeds = newNoNotifFeeds + (newNoNotifFeeds.equals("") ? "" : " ") + feed_id.toString();
							}else{
								Log.d("VFeedSubscriptionManager", "Not resubscribing "+feed.name +" because the password for this feed has changed ");
								Intent serviceIntent = new Intent(context, NotificationSyncService.class);
								serviceIntent.putExtra("unsubscribedFeedId", feed.id);
								context.startService(serviceIntent);
							}
						}
					}
				}
				
				// Without doSave, dropped ids stay in preferences until the next save() rewrites
				// both lists from the maps.
				if(doSave){
					Log.i("VFeedSubscriptionManager", "Saving prefs.subscribedFeeds list: " + newFeeds);    
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("subscribedFeeds", newFeeds);
					edit.putString("subscribedFeedsWithoutNotification", newNoNotifFeeds);
					edit.apply();
				}
				Log.i("VFeedSubscriptionManager", "Reinitialization complete.");
				
				// Releasing last lets every waiting call see both maps fully rebuilt.
				initialization_lock.release();
			}
		}).start();
	}
	
	public void reinitialize(){	
		reinitialize(false);
	}
	
	/**
	 * Subscribe the specified feed (without notifications) after doing a password check.
	 * If it is not successful, it will continue to prompt the user until the password is correct, or the user cancels.
	 */
	public void subscribeFeedWithPasswordValidation(final int feedId, final ToggleButton toggleButton){
		ensureInitializationIsComplete();
		final CommunityFeeds thisFeed = all_feeds.get(feedId);
		// An id missing from all_feeds does nothing, leaving the toggle as the user set it.
		if(thisFeed != null){
			HashSet<String> passwords = ZalvoraUtil.getPrefsHash(
					PreferenceManager.getDefaultSharedPreferences(context),
					"private-feed-passwords");
			// A null set counts as no known passwords.
			if(passwords == null){
				passwords = new HashSet<String>();
			}
			
			// Feeds without a password, or whose password was entered before and kept in the known
			// set, subscribe at once with no prompt.
			if (thisFeed.password == null || thisFeed.password.equals("") || 
					passwords.contains(thisFeed.password)) {
				subscribeFeedWithoutNotifications(feedId);
				return;
			}
	
			// The caller may be off the UI thread, so the dialog is built and shown on the main
			// activity's UI thread.
			MainActivity.singleton.runOnUiThread(new Runnable(){
				public void run(){
					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.singleton);
					alert.setTitle("Password");
					alert.setMessage("Please enter the password for this feed");
	
					// Enter is swallowed by this field, so the typed password always stays on one
					// line.
					final SingleLineEditText input = new SingleLineEditText(context);
					input.setLines(1);
					input.setMaxLines(1);
					alert.setView(input);
	
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = input.getText().toString();
							if (value.equals(thisFeed.password)) {
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
								// The correct password joins the stored known set, so later
								// subscriptions to any feed sharing it skip the prompt.
								HashSet<String> known = ZalvoraUtil.getPrefsHash(prefs, "private-feed-passwords");
								known.add(value);
								SharedPreferences.Editor edit = prefs.edit();
								ZalvoraUtil.putPrefsHash(edit, "private-feed-passwords", known);
								edit.apply();
								subscribeFeedWithoutNotifications(feedId);
							} else {
								Log.d("NotificationClient", "password mismatch");
								// Re-entering the method builds a fresh dialog; the toggle is
								// unchecked only on Cancel.
								subscribeFeedWithPasswordValidation(feedId, toggleButton);
							}
						}
					});
	
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Reverts the toggle the user flipped, since no subscription was made.
							toggleButton.setChecked(false);
						}
					});
					alert.show();
					input.requestFocus();
					// Show soft keyboard:
					((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			});
		}
	}

	/**
	 * Adds the id to the notifying map, or does nothing if it is already there. A feed moved over
	 * from the other map only triggers a save, while a brand-new subscription also sends
	 * subscribedFeedId to the sync service.
	 */
	public void subscribeFeedWithNotifications(int feedId){
		ensureInitializationIsComplete();
		
		synchronized(subscribedWithNotifications){
			if(subscribedWithNotifications.containsKey(feedId))
				return;
			// Stores null for an id missing from all_feeds; save() still writes the id but skips
			// its password.
			subscribedWithNotifications.put(feedId, all_feeds.get(feedId));
		}
		
		synchronized(subscribedWithoutNotifications){
			// A move between maps saves but sends no intent to the sync service.
			if(subscribedWithoutNotifications.containsKey(feedId)){
				subscribedWithoutNotifications.remove(feedId);
				save();
				return;
			}
		}

		save();
		Intent serviceIntent = new Intent(context, NotificationSyncService.class);
		serviceIntent.putExtra("subscribedFeedId", feedId);
		context.startService(serviceIntent);
	}

	/**
	 * Same steps as subscribeFeedWithNotifications with the two maps swapped.
	 */
	public void subscribeFeedWithoutNotifications(int feedId){
		ensureInitializationIsComplete();
		
		synchronized(subscribedWithoutNotifications){
			if(subscribedWithoutNotifications.containsKey(feedId))
				return;
			subscribedWithoutNotifications.put(feedId, all_feeds.get(feedId));
		}

		synchronized(subscribedWithNotifications){
			if(subscribedWithNotifications.containsKey(feedId)){
				subscribedWithNotifications.remove(feedId);
				save();
				return;
			}
		}

		save();
		Intent serviceIntent = new Intent(context, NotificationSyncService.class);
		serviceIntent.putExtra("subscribedFeedId", feedId);
		context.startService(serviceIntent);
	}

	/**
	 * Removes the id from both maps; the save and the unsubscribedFeedId intent happen only if it
	 * was in at least one of them.
	 */
	public void unsubscribeFeed(int feedId){
		ensureInitializationIsComplete();
		
		boolean save = false;
		synchronized(subscribedWithNotifications){
			if(subscribedWithNotifications.containsKey(feedId)){
				save = true;
				subscribedWithNotifications.remove(feedId);
			}
		}
		
		synchronized(subscribedWithoutNotifications){
			if(subscribedWithoutNotifications.containsKey(feedId)){
				save = true;
				subscribedWithoutNotifications.remove(feedId);
			}
		}

		if(save){
			save();
			Intent serviceIntent = new Intent(context, NotificationSyncService.class);
			serviceIntent.putExtra("unsubscribedFeedId", feedId);
			context.startService(serviceIntent);
		}
	}

	public boolean isSubscribedWithNotifications(int id) {
		ensureInitializationIsComplete();
		synchronized(subscribedWithNotifications){
			return subscribedWithNotifications.containsKey(id);
		}
	}

	public boolean isSubscribedWithoutNotifications(int id) {
		ensureInitializationIsComplete();
		synchronized(subscribedWithoutNotifications){
			return subscribedWithoutNotifications.containsKey(id);
		}
	}
	
	/**
	 * Lists notifying ids first, then non-notifying ones, each in HashMap iteration order, locking
	 * one map at a time.
	 */
	public ArrayList<Integer> getSubscribedFeedsId(){
		ensureInitializationIsComplete();
		ArrayList<Integer> ret = new ArrayList<Integer>();
		
		synchronized(subscribedWithNotifications){
			for (Map.Entry<Integer, CommunityFeeds> pair : subscribedWithNotifications.entrySet()) {
				ret.add(pair.getKey());
			}
		}
		
		synchronized (subscribedWithoutNotifications){
			for(Map.Entry<Integer, CommunityFeeds> pair : subscribedWithoutNotifications.entrySet()) {
				ret.add(pair.getKey());
			}	
		}
		
		return ret;
	}
	
	/**
	 * Edit field whose onKeyDown consumes Enter so no line break is inserted; every other key goes
	 * to the normal EditText handling.
	 */
	private class SingleLineEditText extends EditText {
		public SingleLineEditText(Context context) {
			super(context);
		}

		public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_ENTER)
				return true;
			// Let system handle all other keys:
			return super.onKeyDown(keyCode, event);
		}
	}
}
