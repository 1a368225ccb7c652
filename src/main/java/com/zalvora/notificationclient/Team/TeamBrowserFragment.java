/*
 * Shows the list of teams, narrowed by a department spinner, a search box and a rule about which
 * private teams to reveal, and reloads it whenever a TEAMS_RECEIVED broadcast arrives.
 * onCreateView inflates the layout, creates the TeamsProcessor and registers the broadcast
 * receiver. onStart then reads teams and departments and starts two worker threads.
 * populateSpinner fills the department spinner. populateDisplay filters the teams and posts a
 * fresh TeamBrowserListViewAdapter to the list on the UI thread. Search edits and spinner picks
 * both lead back into populateDisplay, and the teams, departments, search_text and
 * selected_department fields are shared between the UI thread and these workers.
 */
package com.zalvora.notificationclient.Team;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.zalvora.notificationclient.Database.Team.Teams;
import com.zalvora.notificationclient.Database.Team.TeamsDepartments;
import com.zalvora.notificationclient.Database.Team.TeamsProcessor;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.R;
import com.zalvora.notificationclient.ZalvoraUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class TeamBrowserFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Set from MainActivity.singleton in onCreateView and passed to TeamsProcessor, the
     * preferences lookup and each adapter built here.
     */
    private Context context;
    /**
     * Replaced several times inside each populateDisplay run: first the department query, then the
     * search filter, then the private-team filter; the last list is the one the adapter shows.
     */
    private List<Teams> teams;
    /**
     * Spinner position n (n ≥ 1) maps to departments.get(n - 1), because position 0 is the "All
     * Departments" entry added in populateSpinner.
     */
    private List<TeamsDepartments> departments;
    private TeamsProcessor teamsProcessor;
    private Spinner departments_spinner;
    private View mainView;
    private ListView teamsList;
    /**
     * null means no search filter; set only through setSearchText, which also triggers a reload.
     */
    private String search_text;

    /**
     * Registered on MainActivity.singleton rather than on the fragment, so it has to be
     * unregistered by hand; null while nothing is registered.
     */
    private BroadcastReceiver teamReceiver = null;
    @Override
    public void onStart() {
        // Also called directly by teamReceiver, so every TEAMS_RECEIVED broadcast reloads both
        // departments and teams.
        super.onStart();
        teams = getTeams();
        departments = teamsProcessor.getDepartments();
        populateSpinner();
        populateDisplay();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        context = MainActivity.singleton;

        // If the view is created again, this drops the earlier receiver; otherwise two receivers
        // would each trigger a reload.
        if (teamReceiver != null) {
            MainActivity.singleton.unregisterReceiver(teamReceiver);
        }
        teamReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Calling onStart reruns both background loads, and super.onStart as well, on each
                // broadcast.
                onStart();
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.zalvora.notificationclient.TEAMS_RECEIVED");
        MainActivity.singleton.registerReceiver(teamReceiver,intentFilter);

        Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        mainView = inflater.inflate(R.layout.team_browser, container, false);
        teamsList = (ListView) mainView.findViewById(R.id.teamBrowserList);
        // Created after the receiver is registered; getTeams also creates one lazily if it is
        // still null when first used.
        teamsProcessor = new TeamsProcessor(context);

        return mainView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feed_list_menu, menu);
        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));

        // Both a submit and every keystroke start a new populateDisplay thread; returning true
        // tells SearchView the event was handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                setSearchText(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                setSearchText(s);
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clearing the text to null turns the search filter off; returning false lets
                // SearchView carry on with its own close handling.
                setSearchText(null);
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Wraps the processor's result in a new ArrayList, so the lists built later in populateDisplay
     * are separate from it.
     */
    private List<Teams> getTeams(){
        if(teamsProcessor == null){
            teamsProcessor = new TeamsProcessor(context);
        }
        return new ArrayList<>(teamsProcessor.getTeams());
    }

    /**
     * Current spinner position: 0 shows all teams, k > 0 queries departments.get(k - 1); e.g.
     * position 2 loads teams for departments.get(1).server_id.
     */
    private int selected_department = 0;
    /**
     * Separate locks mean a spinner run and a display run can overlap, but two runs of the same
     * kind wait for each other.
     */
    private final Object populateSpinners_mutex = new Object();
    private final Object populateDisplay_mutex = new Object();

    public void populateDisplay(){
        class TRHolder { Thread tr; }
        final TRHolder tr_holder = new TRHolder();
        tr_holder.tr = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized(populateDisplay_mutex) {
                    // Reads search_text once, so a keystroke during this run cannot mix two
                    // values; that keystroke starts its own run anyway.
                    final String search_text = TeamBrowserFragment.this.search_text;
                    // Any negative position leaves teams as it was before this run.
                    if (selected_department == 0) {
                        teams = getTeams();
                    } else if (selected_department > 0) {
                        teams = teamsProcessor.getTeamsByDepartments(departments.get(selected_department - 1).server_id);
                    }
                    if (teams == null) {
                        teams = new ArrayList<>();
                    }
                    // Case-insensitive substring match, e.g. "ops" keeps "DevOps Team". An empty
                    // string matches every team and keeps the processor's order; sorting by name
                    // only happens for non-empty text.
                    if (search_text != null) {
                        List<Teams> filtered = new ArrayList<>();
                        for (Teams team : teams) {
                            if (team.name.toLowerCase().contains(search_text.toLowerCase())) {
                                filtered.add(team);
                            }
                        }
                        teams = filtered;
                        if (!search_text.equals(""))
                            Collections.sort(teams, new Comparator<Teams>() {
                                @Override
                                public int compare(Teams lhs, Teams rhs) {
                                    return lhs.name.compareToIgnoreCase(rhs.name);
                                }
                            });
                    }
                    // A private team stays visible if its non-empty password is among the saved
                    // "private-team-passwords", if the search text has two or more characters, or
                    // if the user is subscribed to it. For example, a private team whose password
                    // is not saved is hidden while searching "a" but shown while searching "ab".
                    if (context != null) {
                        HashSet<String> passwords =
                                ZalvoraUtil.getPrefsHash(PreferenceManager.getDefaultSharedPreferences(context),"private-team-passwords");

                        List<Teams> filtered_teams = new ArrayList<>();
                        for (Teams team : teams) {
                            if (
                                    (!team.isPrivate) ||
                                            ((team.password != null && passwords.contains(team.password) && !team.password.equals("")) ||
                                                    (search_text != null && search_text.length() > 1 ) ||
                                                    teamsProcessor.isSubscribed(team.server_id))
                                    ) {
                                filtered_teams.add(team);
                            }
                        }
                        teams = filtered_teams;

                        // The adapter is built on the worker thread, but setAdapter is posted to
                        // mainView so the ListView is only touched on the UI thread.
                        final TeamBrowserListViewAdapter adapter = new TeamBrowserListViewAdapter(context, teams);
                        mainView.post(new Runnable() {
                            @Override
                            public void run() {
                                teamsList.setAdapter(adapter);
                            }

                        });

                    } else {
                        Log.d("NotificationClient", "context was null... would have crashed here");
                    }
                }
            }
        });
        tr_holder.tr.start();
    }

    /**
     * Every change reloads from the processor rather than filtering the list currently shown.
     */
    private void setSearchText(String txt){
        search_text = txt;
        populateDisplay();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Only reselecting the same spinner position skips the reload. Because the first selection
        // callback usually reports position 0 while selected_department is already 0, attaching
        // the listener does not reload again.
        boolean need_refresh = true;
        if(parent == departments_spinner){
            if(selected_department == pos) need_refresh=false;
            selected_department = pos;
        }
        if(need_refresh){
            populateDisplay();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    /**
     * Builds "All Departments" followed by each department name, so spinner positions line up with
     * selected_department and departments.
     */
    private void populateSpinner(){
        class TRHolder { Thread tr;}

        final TRHolder tr_holder = new TRHolder();
        final TeamBrowserFragment fragment = this;

        tr_holder.tr = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (populateSpinners_mutex) {
                    /* Set up Department spinners */
                    departments = teamsProcessor.getDepartments();
                    ArrayList<String> department_str_list = new ArrayList<>();
                    department_str_list.add("All Departments");
                    if (departments != null) {
                        for (TeamsDepartments department : departments) {
                            department_str_list.add(department.department_name);
                        }
                    }
                    final ArrayAdapter<String> departmentAdapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_spinner_item, department_str_list);
                    departmentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // Looked up on the worker thread, but the adapter and listener are posted to
                    // the spinner so both are set on the UI thread, the adapter first.
                    departments_spinner = (Spinner) mainView.findViewById(R.id.departments_spinner);
                    departments_spinner.post(new Runnable() {
                        @Override
                        public void run() {
                            departments_spinner.setAdapter(departmentAdapter);
                            departments_spinner.setOnItemSelectedListener(fragment);
                        }
                    });
                }
            }
        });
        tr_holder.tr.start();
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
        // registered, so that case is only logged; setting the field to null stops a later
        // onCreateView from trying again.
        if(teamReceiver != null) {
            try {
                MainActivity.singleton.unregisterReceiver(teamReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("VTeamLocationList", "Receiver already unregistered");
            }
            teamReceiver = null;
        }
        super.onDestroy();
    }
}
