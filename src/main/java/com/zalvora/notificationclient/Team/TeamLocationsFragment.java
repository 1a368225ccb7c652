/*
 * Lists team mates' locations, either for one team or, when the team id is negative, for all
 * subscribed team mates. The list is rebuilt whenever a TEAM_MATES_RECEIVED broadcast arrives.
 * onCreateView registers the receiver, reads the id, inflates the views and calls populateDisplay.
 * populateDisplay reloads the locations, sets a new adapter, toggles the empty message and map
 * button, and starts NotificationSyncService with a counter stat. The locations field is shared
 * with onItemClick, which indexes it by row position, and onDestroy unregisters the receiver.
 */
package com.zalvora.notificationclient.Team;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvora.notificationclient.Database.Team.TeamMateLocation;
import com.zalvora.notificationclient.Database.Team.TeamsProcessor;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.NotificationSyncService;
import com.zalvora.notificationclient.R;
import com.zalvora.vnelib.StatRequest;

import java.util.List;

public class TeamLocationsFragment extends Fragment
    implements AdapterView.OnItemClickListener
{
    private TeamsProcessor teamsProcessor;
    private View teamFragView;
    private ListView teamList;
    private List<TeamMateLocation> locations;
    private ImageButton viewMapButton;
    private BroadcastReceiver teamMateReceiver = null;
    private int currentTeam;

    /**
     * Stores the id under "teamId", the key onCreateView reads back; a negative id selects all
     * subscribed team mates instead of one team.
     */
    public static TeamLocationsFragment newInstance(int teamId) {

        TeamLocationsFragment teamLocationsFragment = new TeamLocationsFragment();
        Bundle args = new Bundle();
        args.putInt("teamId", teamId);
        teamLocationsFragment.setArguments(args);
        return teamLocationsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Needed for onCreateOptionsMenu to be called, which adds the "Team" item.
        setHasOptionsMenu(true);

        // onCreateView runs again whenever the view is rebuilt, for example on return from the
        // back stack, so the previous receiver is dropped first and at most one stays registered.
        if (teamMateReceiver != null) {
            MainActivity.singleton.unregisterReceiver(teamMateReceiver);
        }
        teamMateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                populateDisplay();
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.zalvora.notificationclient.TEAM_MATES_RECEIVED");
        MainActivity.singleton.registerReceiver(teamMateReceiver, intentFilter);

        currentTeam = getArguments().getInt("teamId");

        teamFragView = inflater.inflate(R.layout.teamlocations, container, false);
        teamList = (ListView)teamFragView.findViewById(R.id.teamList);
        viewMapButton = (ImageButton)teamFragView.findViewById(R.id.teamMapView);
        teamsProcessor = new TeamsProcessor(MainActivity.singleton);
        // Called only after the views and teamsProcessor are assigned, since populateDisplay reads
        // all of them.
        populateDisplay();

        return teamFragView;
    }

    /**
     * A negative id, as from newInstance(-1), loads subscribed team mates; any other value, such
     * as 7, loads that team's mates.
     */
    private List<TeamMateLocation> getTeamMates() {
        return currentTeam < 0 ? teamsProcessor.getSubscribedTeamMates() :
                teamsProcessor.getTeamMatesByTeam(currentTeam);
    }

    private void populateDisplay() {
        // Replaced on every refresh; onItemClick maps a row position into this list, so it must be
        // the list the adapter is given.
        locations = getTeamMates();

        TextView noTeammates = (TextView)teamFragView.findViewById(R.id.no_teammates_message);

        TeamListAdapter tladapter = new TeamListAdapter(MainActivity.singleton, locations);
        teamList.setAdapter(tladapter);
        if (tladapter.getCount() > 0) {
            teamList.setVisibility(View.VISIBLE);
            noTeammates.setVisibility(View.GONE);
            // The map button appears only in the subscribed mode and opens newInstance(true, -1),
            // the pair TeamMapLocations reads as all subscribed mates; that transaction is not
            // added to the back stack.
            if (currentTeam < 0) {
                viewMapButton.setVisibility(View.VISIBLE);
                viewMapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment fragment = TeamMapLocations.newInstance(true, -1);
                        FragmentManager fragmentManager = MainActivity.singleton.getSupportFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.replace(R.id.content_frame, fragment);
                        ft.commit();
                    }
                });
            } else {
                viewMapButton.setVisibility(View.GONE);
            }
        } else {
            Log.d("NotificationClient", "No Teammates, removing Map button and setting default message.");
            viewMapButton.setVisibility(View.GONE);
            teamList.setVisibility(View.GONE);
            noTeammates.setVisibility(View.VISIBLE);
            noTeammates.bringToFront();
        }
        // Runs on every rebuild, including broadcast refreshes, so one counter stat with value 1
        // is sent per rebuild rather than once per visit.
        sendStats();
    }

    private void sendStats() {
        Intent serviceIntent = new Intent(MainActivity.singleton, NotificationSyncService.class);
        serviceIntent.putExtra("statType", StatRequest.COUNTER);
        serviceIntent.putExtra("statId",   StatRequest.C_APP_LOCATIONS_VISITED);
        serviceIntent.putExtra("statValue", (long)1);
        serviceIntent.putExtra("statCount", (long)0);
        MainActivity.singleton.startService(serviceIntent);
    }

    /**
     * Position i indexes the locations from the latest populateDisplay; the detail fragment gets
     * that mate's server_id and goes on the back stack so Back returns here.
     */
    @Override
    public void onItemClick(AdapterView<?> a, View v, int i, long l) {
        TeamMateDisplayFragment tdfrag = new TeamMateDisplayFragment();
        TeamMateLocation location = locations.get(i);
        tdfrag.setTeamMateId(location.server_id);
        FragmentTransaction ft = MainActivity.singleton.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, tdfrag);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that is caught and logged, and the field is cleared either way.
        if (teamMateReceiver != null) {
            try {
                MainActivity.singleton.unregisterReceiver(teamMateReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("VTeamLocationList", "Receiver already unregistered");
            }
            teamMateReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Added in code rather than from a menu resource; it shows in the action bar with its
        // title when there is room and opens TeamBrowserFragment on the back stack, returning true
        // to mark the click handled.
        MenuItem menu_browse = menu.add("Team");
        MenuItemCompat.setShowAsAction(menu_browse, MenuItem.SHOW_AS_ACTION_IF_ROOM |
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menu_browse.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        Fragment fragment = new TeamBrowserFragment();
                        FragmentManager fragmentManager = MainActivity.singleton.getSupportFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.replace(R.id.content_frame, fragment);
                        ft.addToBackStack(null);
                        ft.commit();
                        return true;
                    }
                }
        );
        menu_browse.setEnabled(true);
        menu_browse.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Plain delegation; the "Team" item's own listener already handles its clicks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
