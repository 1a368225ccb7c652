/*
 * Tracks which teams the user is subscribed to, in memory and in the default SharedPreferences as
 * space-separated ids under "subscribedTeams" plus a password entry per team. Construction starts
 * reinitialize, which holds a one-permit semaphore until a background thread rebuilds the team map
 * from TeamsProcessor and the subscribed map from the stored ids. Every public method waits for
 * that rebuild first. Subscribe and unsubscribe change the map under its lock, then persist it on
 * a background save thread and notify NotificationSyncService. Teams with a password get a dialog
 * on the main activity's UI thread before subscribing.
 */
package com.zalvora.notificationclient.Team;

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

import com.zalvora.notificationclient.Database.Team.Teams;
import com.zalvora.notificationclient.Database.Team.TeamsProcessor;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.NotificationSyncService;
import com.zalvora.notificationclient.ZalvoraUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Scanner;
import java.util.concurrent.Semaphore;

public class TeamsSubscriptionManager {
	private Context context = null;
	public TeamsProcessor teamsProcessor = null;
	private final Semaphore initialization_lock = new Semaphore(1, true); 
	
	private final HashMap<Integer, Teams> all_teams = new HashMap<>();
	/**
	 * Static, so every instance shares it, and each reinitialize replaces its contents for all of
	 * them; it is also the lock for every read and write of itself.
	 */
	static private HashMap<Integer, Teams> subscribed = new HashMap<>();


	private final Thread_holder save_thread = new Thread_holder();

	public TeamsSubscriptionManager(Context context, TeamsProcessor teamsProcessor) {
		this.context = context;
		this.teamsProcessor = teamsProcessor;
		this.reinitialize();
	}

	/**
	 * Acquiring and at once releasing waits for any running reinitialization without holding the
	 * permit; an interrupt is swallowed, so the wait can end early.
	 */
	private void ensureInitializationIsComplete() {
		try {
			initialization_lock.acquire();
			initialization_lock.release();
		} catch (InterruptedException e) {
		}
	}
	
	public void reinitialize(final boolean doSave) {
		Log.i( "TeamsSubscriptionManager", "Re-initializing, acquiring lock ");
		try {
			// The permit is taken on the caller's thread and released only by the worker below, so
			// a second reinitialize call blocks until the first finishes.
			initialization_lock.acquire();
		} catch (InterruptedException e) {
		}
		Log.i( "TeamsSubscriptionManager", "Re-initializing, lock acquired");
		Thread tr = new Thread(new Runnable() {
			public void run() {
				synchronized (subscribed) {

					Log.i( "TeamsSubscriptionManager", "Performing reinitialization");
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

					String subscribedTeams = prefs.getString("subscribedTeams", "");
					String reinitializedTeams = "";
					Scanner teamScan = new Scanner(subscribedTeams);

					all_teams.clear();
					all_teams.putAll(teamsProcessor.getAllTeamsMap());            	
					subscribed.clear();


					// Scanning stops at the first token that is not an integer; for "3 7 12", ids
					// 3, 7 and 12 are tried in turn, and any id not in all_teams or not enabled is
					// dropped.
					while (teamScan.hasNextInt()) {
						Integer teamId = teamScan.nextInt();
						Teams team = all_teams.get(teamId);
						if (team != null && team.enabled) {
							// For teams that force a valid password, the password stored at
							// subscribe time must still equal the team's current one; otherwise
							// the team is left out and the sync service is told to unsubscribe it.
							if (team.forceValidPassw) {
								String storedPassword = prefs.getString("subscribedTeamPassword-"+team.server_id, "");
								if (!storedPassword.equals(team.password)) {// Password is required, but the stored password doesn't match the team's
									Log.d("TeamsSubscriptionManager", "Not resubscribing " +team.name+" because the password for this team has changed ");
									Intent serviceIntent = new Intent(context, NotificationSyncService.class);
									serviceIntent.putExtra("unsubscribedTeamId", team.server_id);
									context.startService(serviceIntent);

									continue;
								}
							}

							subscribed.put(teamId, team);
							reinitializedTeams += (reinitializedTeams.equals("")? "" : " ") + teamId.toString();                	
						}
					}

					// The rebuilt list holds only the kept ids; without doSave the stored list
					// keeps dropped ids, and they are filtered out again on the next run.
					if (doSave) {
						Log.i( "TeamsSubscriptionManager", "Saving prefs.subscribedTeams list: " + reinitializedTeams);
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("subscribedTeams", reinitializedTeams);
						edit.apply();
					}
					Log.i( "TeamsSubscriptionManager", "Reinitialization complete.");

					initialization_lock.release();
				}
			}
		});
		tr.start();
	}
	public void reinitialize() {
		this.reinitialize(false);
	}

	public void subscribeTeam(int teamId) {
		ensureInitializationIsComplete();
		synchronized(subscribed) {
			if (subscribed.containsKey(teamId)) {
				return;
			}

			// If the id is not in all_teams the stored value is null, which save skips when
			// writing passwords.
			subscribed.put(teamId, all_teams.get(teamId));
		}

		// Called outside the lock; save takes the lock again itself to read the whole map.
		save(teamId);

		// finally, start a sync
		Intent serviceIntent = new Intent(context, NotificationSyncService.class);
		serviceIntent.putExtra("subscribedTeamId", teamId);
		context.startService(serviceIntent);
	}

	public void unsubscribeTeam(int teamId) {
		ensureInitializationIsComplete();
		synchronized ( subscribed) {
			if (!subscribed.containsKey(teamId)) {
				return;
			}
			subscribed.remove(teamId);
		}

		save(teamId);

		Intent serviceIntent = new Intent(context, NotificationSyncService.class);
		serviceIntent.putExtra("unsubscribedTeamId", teamId);
		context.startService(serviceIntent);
	}


	public boolean isSubscribed(int id) {
		ensureInitializationIsComplete();
		synchronized(subscribed) {
			return subscribed.containsKey(id);
		}		
	}

	public ArrayList<Integer> getSubscribedTeamsId() {
		ensureInitializationIsComplete();
		// A snapshot copy, so callers may iterate it without holding the lock; order follows the
		// HashMap, not subscription order.
		ArrayList<Integer> ret = new ArrayList<>();
		synchronized(subscribed) {
			Iterator<Entry<Integer, Teams>> entries = subscribed.entrySet().iterator();
			while (entries.hasNext()) {
				Entry<Integer, Teams> pair = entries.next();
				ret.add(pair.getKey());
			}
		}
		return ret;
	}

	/**
	 * Saves are merged: the first caller starts a worker, and calls made while it runs only set
	 * the again flag. Each pass rewrites the whole current map, so any number of extra requests
	 * cost one more pass. The teamId sent to the sync service is the first caller's on every pass,
	 * even when the save came from an unsubscribe.
	 */
	private void save(final int teamId) {
		ensureInitializationIsComplete();

		// Only run new thread if the last one has finished
		// Otherwise set it to run again after it finishes
		boolean new_thread = false;
		synchronized(save_thread) {
			if (save_thread.tr != null) {
				save_thread.again = true;
			} else {
				new_thread = true;
				// Marks the save as started, so a concurrent call only asks it to run again; the thread below replaces it.
				save_thread.tr = new Thread();
			}
		}

		if (new_thread) {
			save_thread.tr = new Thread(new Runnable() {
				public void run() {
					while (true) {

						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor edit = prefs.edit();

						String teamIds = "";
						synchronized(subscribed) {
							Iterator<Entry<Integer, Teams>> entries = subscribed.entrySet().iterator();
							while (entries.hasNext()) {
								Entry<Integer, Teams> pair = entries.next();
								teamIds += (teamIds.equals("")? "" : " ") + pair.getKey();

								Teams team = pair.getValue();
								// Teams without a password write no password entry; entries
								// already stored are not removed here.
								if (team == null || team.password == null || team.password.equals("")) {
									continue;
								}
								edit.putString("subscribedTeamPassword-"+team.server_id, team.password);
							}
						}

						edit.putString("subscribedTeams", teamIds);
						edit.apply();

						Intent serviceIntent = new Intent(context, NotificationSyncService.class);
						serviceIntent.putExtra("subscribedTeamId", teamId);
						context.startService(serviceIntent);

						// The exit check uses the same lock that sets the again flag. A request
						// that arrives before it causes another pass, and one that arrives after
						// finds tr null and starts a new worker.
						synchronized(save_thread) {
							if (save_thread.again) {
								save_thread.again = false;
							} else {
								save_thread.tr = null;						
								return;
							}
						}
					}
				}
			});
			save_thread.tr.start();
		}
	}

	/**
	 * An id not in all_teams returns silently. Otherwise the team is subscribed at once when it
	 * has no password or its password is already in the "private-team-passwords" set. Only in the
	 * remaining case is the user asked for the password.
	 */
	public void subscribeTeamWithPasswordValidation(final int teamId, final ToggleButton toggleButton) {
		ensureInitializationIsComplete();

		final Teams thisTeam = all_teams.get(teamId);
		if (thisTeam == null) {
			return;
		}

		HashSet<String> passwords = ZalvoraUtil.getPrefsHash(PreferenceManager.getDefaultSharedPreferences(context), "private-team-passwords");
		if (passwords == null) {passwords = new HashSet<String>();}

		if (thisTeam.password == null || thisTeam.password.equals("")
				|| passwords.contains(thisTeam.password)) {	// no password needed or already have password
			subscribeTeam(teamId);
		} else {

			MainActivity.singleton.runOnUiThread(new Runnable() {
				public void run() {

					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.singleton);

					alert.setTitle( "Password");
					alert.setMessage("Please enter the password for this team");

					final SingleLineEditText input = new SingleLineEditText(context);
					input.setLines(1);
					input.setMaxLines(1);
					alert.setView(input);

					alert.setPositiveButton( "Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {	        			
							String value = input.getText().toString();

							// A correct entry is added to the known set so the team is not asked
							// for again. A wrong one reopens the dialog through a fresh call,
							// which repeats until the password matches or Cancel is pressed.
							if (value.equals(thisTeam.password)) {
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
								HashSet<String> known = ZalvoraUtil.getPrefsHash(prefs, "private-team-passwords");
								known.add(value);
								SharedPreferences.Editor edit = prefs.edit();
								ZalvoraUtil.putPrefsHash(edit, "private-team-passwords", known);
								edit.apply();
								subscribeTeam(teamId);
							} else {
								Log.d("NotificationClient", "password mismatch");
								subscribeTeamWithPasswordValidation(teamId, toggleButton);
							}

						}
					});

					alert.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Cancel unchecks the toggle the caller passed in so it does not show
							// a subscription that never happened.
							toggleButton.setChecked(false);						
						}
					});

					alert.show();

					input.requestFocus();
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Forces the soft keyboard open so the user can type without tapping the field
					// first.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);		
				}
			});
		}
	}

	/**
	 * Shared by the save workers: tr is non-null while a save is in progress, and again asks the
	 * running worker for one more pass.
	 */
	private class Thread_holder {
		public boolean again = false;
		public Thread tr = null;
	}

	/**
	 * Swallows Enter so no newline can be typed into the password field; it does not submit the
	 * dialog.
	 */
	private class SingleLineEditText extends EditText {

		public SingleLineEditText(Context context) {
			super(context);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				return true;
			}
			return super.onKeyDown(keyCode, event);    
		}
	}

}
