/*
 * Shows the details of one teammate, looked up by id through TeamsProcessor each time the view is
 * built. The id is handed in through setTeamMateId before display and kept in the instance state
 * so it survives recreation. populateDisplay fills the name and contact text, makes the phone row
 * open the dialer, and makes the map button swap in a TeamMapLocations view for the same teammate.
 * If the lookup finds nothing, a toast asks the user to pick again and the views are left
 * unfilled.
 */
package com.zalvora.notificationclient.Team;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvora.notificationclient.Database.Team.TeamMateLocation;
import com.zalvora.notificationclient.Database.Team.TeamsProcessor;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.R;
import com.zalvora.notificationclient.ZalvoraUtil;

public class TeamMateDisplayFragment extends Fragment{
    private MainActivity activity;
    private TeamMateLocation location;
    /**
     * Defaults to 0 until setTeamMateId or a restored bundle sets it.
     */
    private int teamMateId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View teamItemView = inflater.inflate(R.layout.teammatedisplay, container, false);

        activity = MainActivity.singleton;

        if (savedInstanceState != null) {
            // The current field value is the default, so if the bundle lacks the key, an id set
            // through setTeamMateId is kept.
            teamMateId = savedInstanceState.getInt("teamMateId", teamMateId);
        }

        TeamsProcessor teamsProcessor = new TeamsProcessor(activity);

        // Looked up fresh on every view creation, so the result can be null when the teammate is
        // no longer in the stored list.
        location = teamsProcessor.getTeamMateById(teamMateId);

        populateDisplay(teamItemView);

        return teamItemView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("teamMateId", teamMateId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void populateDisplay(View parentView) {
        TextView nameText = (TextView) parentView.findViewById(R.id.teammateName);
        TextView addressText = (TextView) parentView.findViewById(R.id.addressText);
        TextView phoneText = (TextView) parentView.findViewById(R.id.teammatePhoneText);
        RelativeLayout phoneLayout = (RelativeLayout) parentView.findViewById(R.id.PhoneNumberClick2Call);


        // Returning here attaches no click listeners, so the phone row and map button do nothing
        // and the views keep their layout defaults.
        if (location == null) {
            CharSequence text = "Teammate list updated - please select again.";
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(activity, text, duration);
            toast.show();
            Log.e("NotificationClient", "Null location to display.");
            return;
        }


        nameText.setText(location.login);
        // Full name on the first line and email on the second.
        addressText.setText(String.format("%s %s\n%s", location.fname, location.lname, location.email));
        phoneText.setText(String.format("%s", location.phone));
        phoneLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = "tel:" + location.phone;
                // ACTION_DIAL only opens the dialer with the number filled in; no call is placed
                // without the user.
                Intent i = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
                ZalvoraUtil.startActivityIfHandled(getActivity(), i);
            }
        });

        Button mapbutton = (Button) parentView.findViewById(R.id.teammateMapButton);
        mapbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment fragment = TeamMapLocations.newInstance(false, teamMateId);

                FragmentTransaction ft = MainActivity.singleton.getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                // Pressing back returns from the map to this teammate display.
                ft.addToBackStack(null);
                ft.commit();

            }

        });
    }

    public void setTeamMateId(int teammateid) {
        teamMateId = teammateid;
    }

}
