/*
 * Lists teammates nearest first, each row showing distance, a heading arrow, login, full name and
 * a call button. The constructor computes each teammate's distance with LocationHandler, writes it
 * back to the location, saves it through TeamsProcessor.updateTeamMember and sorts by that
 * distance. getView recomputes distance and heading on each bind for display, but rows keep the
 * order set in the constructor. Tapping a row opens TeamMateDisplayFragment, the heading area
 * opens TeamMapLocations, and the call button starts an ACTION_CALL intent. The shared call and
 * heading listeners read each row's data from view tags.
 */
package com.zalvora.notificationclient.Team;

import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvora.notificationclient.Database.Team.TeamMateLocation;
import com.zalvora.notificationclient.Database.Team.TeamsProcessor;
import com.zalvora.notificationclient.LocationHandler;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.Permissions.PermissionsUtility;
import com.zalvora.notificationclient.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class TeamListAdapter extends BaseAdapter {

    //---------------------------------------------------------------------------------------
    private class listItemClickListener implements View.OnClickListener {
        /**
         * Index into sortedLocations, fixed when getView creates this listener for a row.
         */
        int position;

        public listItemClickListener(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            // Uses the same sorted order the row was drawn from, so the tapped row and the opened
            // teammate match.
            TeamMateLocation location = sortedLocations.get(position).location;

            TeamMateDisplayFragment tdfrag = new TeamMateDisplayFragment();
            tdfrag.setTeamMateId(location.server_id);

            FragmentTransaction ft = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, tdfrag);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

//---------------------------------------------------------------------------------------
private View.OnClickListener onClick2CallListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        // When call permission was rejected, only a toast is shown. Otherwise the number is dialed
        // directly; a SecurityException (no permission) or ActivityNotFoundException (nothing
        // handles tel:) is logged rather than thrown.
        if(PermissionsUtility.callPermissionsRejected(context)) {
            Toast.makeText(context, "Permissions for making call are rejected by user", Toast.LENGTH_LONG).show();
        } else {
            try {
                PhoneHolder holder = (PhoneHolder) v.getTag();
                // For example, phone "5551234" becomes "tel:5551234".
                String url = "tel:" + holder.phone;
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                context.startActivity(i);
                Log.d("VNAPS-TEAM", "Click to call dialed " + holder.phone);

            } catch (SecurityException | ActivityNotFoundException e) {
                Log.e("TeamListAdapter", "Security Exception while calling " + e.toString());
            }
        }
    }
};

    /**
     * Carried as a view tag so one shared listener can dial whichever row's button was tapped.
     */
    private static class PhoneHolder {
        String phone;
    }

    private Context context;
    private LayoutInflater mInflater;

    /**
     * Sorted once by ascending distance in the constructor; stays empty when the locations passed
     * in are null.
     */
    private ArrayList<TeamMateWithDistance> sortedLocations = new ArrayList<>();
    private LocationHandler locHandler;

    //---------------------------------------------------------------------------------------
    private View.OnClickListener onClickHeadingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the TeamMateIdHolder that getView set on this row's heading group.
            TeamMateIdHolder holder = (TeamMateIdHolder) v.getTag();
            Fragment fragment = TeamMapLocations.newInstance(false, holder.id);
            FragmentManager fmgr = MainActivity.singleton.getSupportFragmentManager();
            FragmentTransaction ft = fmgr.beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.addToBackStack(null);
            ft.commit();
            Log.d("VNAPS-TEAM",
                    "Clicked Heading for teamMate " + holder.id);
        }
    };

    /**
     * Keeps the distance measured at construction next to its location; this is the sort key.
     */
    public class TeamMateWithDistance {
        public TeamMateLocation location;
        public double distance;

        public TeamMateWithDistance(TeamMateLocation location, double distance) {
            this.location = location;
            this.distance = distance;
        }
    }

    private class TeamMateComparator implements Comparator<TeamMateWithDistance> {
        @Override
        public int compare(TeamMateWithDistance o1, TeamMateWithDistance o2) {
            // Double.compare gives ascending order; e.g. distances 120, 40 and 300 end up as 40,
            // 120, 300.
            return Double.compare(o1.distance, o2.distance);
        }
    }

    public TeamListAdapter(Context ctx, List<TeamMateLocation> locations) {
        context = ctx;
        locHandler = new LocationHandler(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (locations != null) {
            TeamsProcessor teamsProcessor = new TeamsProcessor(context);
            for (TeamMateLocation l : locations) {
                // first holds the distance used here; getView also uses second, for the arrow
                // image.
                Pair<Double, Float> geo = locHandler.getHeadingAndDistance(l.latitude, l.longitude);
                double distance = geo.first;
                sortedLocations.add(new TeamMateWithDistance(l, distance));
                //update distance attribute of object
                l.distance = distance;
                teamsProcessor.updateTeamMember(l);
            }

            Collections.sort(sortedLocations, new TeamMateComparator());
        }
    }

    @Override
    public int getCount() {
        // Treats a null list as zero rows.
        return sortedLocations == null ? 0 : sortedLocations.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The views are looked up once per inflated row and then reused through the ViewHolder
        // tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.teamlist_item, parent, false);
            holder = new ViewHolder();
            holder.teamMateDistance = (TextView) convertView.findViewById(R.id.distanceText);
            holder.teamMateName = (TextView) convertView.findViewById(R.id.nameText);
            holder.compassArrow = (ImageView) convertView.findViewById(R.id.arrowimg);
            holder.nameText = (TextView) convertView.findViewById(R.id.addrText);
            holder.click2call = (ImageButton) convertView.findViewById(R.id.click2Call);
            holder.headinggroup = (RelativeLayout) convertView.findViewById(R.id.headingroup);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TeamMateLocation thisLocation = sortedLocations.get(position).location;

        // Recomputed on each bind, so the text and arrow follow the current position even though
        // the row order stays as sorted.
        Pair<Double, Float> geo = locHandler.getHeadingAndDistance(thisLocation.latitude, thisLocation.longitude);
        holder.teamMateDistance.setText(locHandler.getDistanceStr(geo.first));

        holder.teamMateName.setText(thisLocation.login);
        // String.format prints "null" for a missing first or last name.
        holder.nameText.setText(String.format("%s %s", thisLocation.fname, thisLocation.lname));
        holder.compassArrow.setImageResource(locHandler.getHeadingImgResId(geo.second));

        // A new tag on each bind, because a recycled button still carries the previous row's
        // PhoneHolder.
        PhoneHolder phoneHolder = new PhoneHolder();
        phoneHolder.phone = thisLocation.phone;
        holder.click2call.setTag(phoneHolder);
        holder.click2call.setOnClickListener(onClick2CallListener);

        TeamMateIdHolder teamMateIdHolder = new TeamMateIdHolder();
        teamMateIdHolder.id = thisLocation.server_id;
        holder.headinggroup.setTag(teamMateIdHolder);
        holder.headinggroup.setOnClickListener(onClickHeadingListener);

        // A new listener per bind, so a recycled row opens the teammate now at this position.
        convertView.setOnClickListener(new listItemClickListener(position));

        return convertView;

    }

    private static class TeamMateIdHolder {
        Integer id;
    }

    private static class ViewHolder {
        TextView teamMateDistance;
        TextView teamMateName;
        TextView nameText;
        ImageView compassArrow;
        ImageButton click2call;
        RelativeLayout headinggroup;
    }
}
