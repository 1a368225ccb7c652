/*
 * Binds each team to a row that shows its name and a subscribe toggle. It reads subscription state
 * from a TeamsSubscriptionManager every time a row is drawn, so recycled rows match the current
 * state. A tap on the toggle subscribes or unsubscribes and then redraws all rows. A tap on the
 * row body either shows a password notice or opens TeamLocationsFragment for that team.
 */
package com.zalvora.notificationclient.Team;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalvora.notificationclient.Database.Team.Teams;
import com.zalvora.notificationclient.Database.Team.TeamsProcessor;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.R;
import com.zalvora.notificationclient.ZalvoraUtil;

import java.util.HashSet;
import java.util.List;

class TeamBrowserListViewAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;

    /**
     * Supplied by TeamBrowserFragment after its filtering; getCount and getView read it in that
     * order.
     */
    private List<Teams> teamsList;
    private TeamsProcessor teamsProcessor;
    private TeamsSubscriptionManager teamsSubscriptionManager;

    TeamBrowserListViewAdapter(Context context, List<Teams> teamsList){
        this.context = context;
        this.teamsList = teamsList;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Used directly for the subscription check on body taps and shared with the subscription
        // manager created below.
        teamsProcessor = new TeamsProcessor(context);
        HashSet<String> passwords =
                ZalvoraUtil.getPrefsHash(PreferenceManager.getDefaultSharedPreferences(context),"private-team-passwords");

        if(passwords == null){
            passwords = new HashSet<>();
        }

        teamsSubscriptionManager = new TeamsSubscriptionManager(context,teamsProcessor);
    }

    @Override
    public int getCount() {
        return teamsList.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = null;

        // A position past the end of the list produces a null row instead of an exception.
        if (teamsList != null && position < teamsList.size()) {
            final Teams team = teamsList.get(position);

            // For a recycled view, the holder comes from the tag set when that view was first
            // inflated below.
            ViewHolder holder;
            if (convertView == null)
                holder = new ViewHolder();
            else
                holder = (ViewHolder) convertView.getTag();

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.teams_listview, parent, false);
                holder.teamName = (TextView) convertView.findViewById(R.id.teamName);
                holder.subButton = (ToggleButton) convertView.findViewById(R.id.subButton);

                convertView.setTag(holder);
            }

            String titleActual = team.name;

            // setChecked is only called when the toggle differs from the stored subscription, so a
            // recycled toggle cannot keep the previous team's state.
            if(teamsSubscriptionManager.isSubscribed(team.server_id)) {
                if (!holder.subButton.isChecked()) {
                    holder.subButton.setChecked(true);
                }
            } else {
                if (holder.subButton.isChecked()) {
                    holder.subButton.setChecked(false);
                }
            }

            // Replaced on every bind so the listener refers to this row's team and not the team a
            // recycled view showed before.
            holder.subButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (teamsSubscriptionManager.isSubscribed(team.server_id)) {
                        teamsSubscriptionManager.unsubscribeTeam(team.server_id);
                    } else {
                        teamsSubscriptionManager.subscribeTeamWithPasswordValidation(team.server_id,holder.subButton);
                    }
                    // Redraws every row so each toggle reads the subscription state again after
                    // the change.
                    TeamBrowserListViewAdapter.this.notifyDataSetChanged();
                 }
            });

            holder.teamName.setText(titleActual);

            RelativeLayout body = (RelativeLayout) convertView.findViewById(R.id.body);

            body.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //verify if team requires a password
                    //or the member is already subscribed to the group
                    HashSet<String> passwords =
                            ZalvoraUtil.getPrefsHash(PreferenceManager.getDefaultSharedPreferences(context),"private-team-passwords");
                    if(passwords == null){
                        passwords = new HashSet<>();
                    }

                    // The notice appears only when all three hold: the team has a non-empty
                    // password, the user is not subscribed, and the password is not saved. A team
                    // whose password is saved opens directly.
                    if(team.password!=null &&
                            !team.password.equals("") &&
                            !teamsProcessor.isSubscribed(team.server_id) &&
                            !passwords.contains(team.password)){
                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.singleton);
                        alert.setTitle("Password protected");
                        alert.setMessage("This team is password protected. You'll have to subscribe to it with the password before you can see members of this team.");
                        alert.show();
                    } else {
                        TeamLocationsFragment fragment = TeamLocationsFragment.newInstance(teamsList.get(position).server_id);
                        FragmentTransaction ft = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                        // Added to the back stack so Back returns from the team's locations to
                        // this list.
                        ft.addToBackStack(null);
                        ft.replace(R.id.content_frame, fragment);
                        ft.commit();
                    }
                }
            });

            rowView = convertView;
        }
        return rowView;
    }

    private static class ViewHolder {
        TextView teamName;
        ToggleButton subButton;
    }
}
