package com.zalvora.notificationclient.StoreLocation;

import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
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

import com.zalvora.notificationclient.Database.SiteLocation;
import com.zalvora.notificationclient.LocationHandler;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.Permissions.PermissionsUtility;
import com.zalvora.notificationclient.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stores sorted by distance, each row with its heading arrow, name, address and call button. The
 * heading group opens the store on the map; the row opens StoreLocationsDisplayFragment.
 */
class StoreListAdapter extends BaseAdapter {

    private class listItemClickListener implements View.OnClickListener {
        int position;

        public listItemClickListener(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            StoreLocationsDisplayFragment sdfrag = new StoreLocationsDisplayFragment();
            sdfrag.setStoreId(sortedLocations.get(position).location.id);

            FragmentTransaction ft = ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, sdfrag);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    private View.OnClickListener onClick2CallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(PermissionsUtility.callPermissionsRejected(context)) {
                Toast.makeText(context, "Permissions for making call are rejected by user", Toast.LENGTH_LONG).show();
            } else {
                try {
                    String url = "tel:" + v.getTag();
                    Intent i = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                    context.startActivity(i);
                } catch (SecurityException | ActivityNotFoundException e) {
                    Log.e("StoreListAdapter", "Security Exception while calling " + e.toString());
                }
            }
        }
    };

    private View.OnClickListener onClickHeadingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment fragment = StoreMapLocations.getInstance((Integer) v.getTag());
            FragmentTransaction ft = MainActivity.singleton.getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.addToBackStack(null);
            ft.commit();
        }
    };

    private class StoreWithDistance {
        SiteLocation location;
        double distance;

        StoreWithDistance(SiteLocation location, double distance) {
            this.location = location;
            this.distance = distance;
        }
    }

    private Context context;
    private LayoutInflater mInflater;
    private ArrayList<StoreWithDistance> sortedLocations = new ArrayList<>();
    private LocationHandler locHandler;

    public StoreListAdapter(Context ctx, List<SiteLocation> locations) {
        context = ctx;
        locHandler = new LocationHandler(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (locations != null) {
            for (SiteLocation l : locations) {
                Pair<Double, Float> geo = locHandler.getHeadingAndDistance(l.latitude, l.longitude);
                sortedLocations.add(new StoreWithDistance(l, geo.first));
            }
            Collections.sort(sortedLocations, new Comparator<StoreWithDistance>() {
                @Override
                public int compare(StoreWithDistance o1, StoreWithDistance o2) {
                    return Double.compare(o1.distance, o2.distance);
                }
            });
        }
    }

    @Override
    public int getCount() {
        return sortedLocations.size();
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
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.teamlist_item, parent, false);
            holder = new ViewHolder();
            holder.storeDistance = (TextView) convertView.findViewById(R.id.distanceText);
            holder.storeName = (TextView) convertView.findViewById(R.id.nameText);
            holder.compassArrow = (ImageView) convertView.findViewById(R.id.arrowimg);
            holder.addressText = (TextView) convertView.findViewById(R.id.addrText);
            holder.click2call = (ImageButton) convertView.findViewById(R.id.click2Call);
            holder.headinggroup = (RelativeLayout) convertView.findViewById(R.id.headingroup);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SiteLocation thisLocation = sortedLocations.get(position).location;

        Pair<Double, Float> geo = locHandler.getHeadingAndDistance(thisLocation.latitude, thisLocation.longitude);
        holder.storeDistance.setText(locHandler.getDistanceStr(geo.first));

        holder.storeName.setText(thisLocation.name);
        holder.addressText.setText(thisLocation.address);
        holder.compassArrow.setImageResource(locHandler.getHeadingImgResId(geo.second));

        holder.click2call.setTag(thisLocation.phone);
        holder.click2call.setOnClickListener(onClick2CallListener);

        holder.headinggroup.setTag(thisLocation.id);
        holder.headinggroup.setOnClickListener(onClickHeadingListener);

        convertView.setOnClickListener(new listItemClickListener(position));

        return convertView;
    }

    private static class ViewHolder {
        TextView storeDistance;
        TextView storeName;
        TextView addressText;
        ImageView compassArrow;
        ImageButton click2call;
        RelativeLayout headinggroup;
    }
}
