/*
 * Binds a list of Alert objects to row views, one alert per position. Each row shows a sidebar
 * drawable chosen by the alert's classification, the message text, and the expiry date and time in
 * the device's format. Each bind attaches a click listener for that position, which opens
 * AlertDetailsFragment in the activity's content frame with the alert's CAP page URI. Required
 * monthly test rows hide the arrow and ignore clicks.
 */
package com.zalvora.notificationclient.Alerts;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvora.notificationclient.Database.Alerts.Alert;
import com.zalvora.notificationclient.NLog;
import com.zalvora.notificationclient.R;

import java.util.Date;
import java.util.List;

/**
 * ActiveAlertsRowsAdaptor provide data for each alert item.
 */
class ActiveAlertsRowsAdaptor extends BaseAdapter {
    /**
     * Clicking a row casts this to AppCompatActivity to reach its fragment manager. Any other
     * Context throws ClassCastException there, which is caught and logged.
     */
    private final Context context;
    /**
     * The list is held by reference, and a null list is shown as zero rows.
     */
    private final List<Alert> alerts;
    private final LayoutInflater mInflater;

    public ActiveAlertsRowsAdaptor(Context context, List<Alert> alerts) {
        this.context = context;
        this.alerts = alerts;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(final String item) {
    }

    @Override
    public int getCount() {
        return alerts == null ? 0 : alerts.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the Alert at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.alertlist_item, parent, false);
            holder = new ViewHolder();
            holder.alertDetailsTextView = (TextView) convertView.findViewById(R.id.activeAlertTextView);
            holder.expiredTimeValueTextView = (TextView) convertView.findViewById(R.id.expiredTimeValue);
            holder.sideBarImageView = (ImageView) convertView.findViewById(R.id.notificationRibbon);
            holder.arrowBarImageView = (ImageView) convertView.findViewById(R.id.icon_alert_arrow);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A new listener is attached on every bind, because a recycled row would otherwise keep
        // the position of the alert it showed before.
        convertView.setOnClickListener(new listItemClickListener(position));
        // Bind the data efficiently with the holder.
        Alert thisAlert = alerts.get(position);

        int alertClassification = thisAlert.getClassification();
        // The arrow is reset to visible because a recycled row may come from a monthly-test alert
        // that hid it.
        holder.arrowBarImageView.setVisibility(View.VISIBLE);
        if (alertClassification == Alert.CLASS_PRESIDENTIAL) {
            holder.sideBarImageView.setBackgroundResource(R.drawable.sidebar_presidential);
        } else if (alertClassification == Alert.CLASS_RMT) {
            holder.sideBarImageView.setBackgroundResource(R.drawable.sidebar_required_month);
            holder.arrowBarImageView.setVisibility(View.GONE);
        } else if (alertClassification == Alert.CLASS_AMBER) {
            holder.sideBarImageView.setBackgroundResource(R.drawable.sidebar_child_abduction);
        } else if (alertClassification == Alert.CLASS_EXTREME) {
            holder.sideBarImageView.setBackgroundResource(R.drawable.sidebar_extreme_imminent_threat);
        } else {
            holder.sideBarImageView.setBackgroundResource(R.drawable.sidebar_severe_imminent_threat);
        }
        holder.alertDetailsTextView.setText(thisAlert.text_alert_message);
        Date thisDate = thisAlert.getDateExpires();
        // The long date and the time are each formatted using the context's locale and 12/24-hour
        // setting, then joined with a space.
        holder.expiredTimeValueTextView.setText(DateFormat.getLongDateFormat(context).format(thisDate) + " " + DateFormat.getTimeFormat(context).format(thisDate));
        return convertView;
    }

    /**
     * listItemClickListener show alerts cap webview for each alert item.
     */
    class listItemClickListener implements View.OnClickListener {

        final int position;
        /**
         * Resources are read once, when the listener is created during getView.
         */
        final Resources resources = context.getResources();

        public listItemClickListener(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            Alert selectedalert = alerts.get(position);

            // If this is a Required Monthly Test, we're done - do NOT do anything about it
            int alertClassification = selectedalert.getClassification();
            if (alertClassification == Alert.CLASS_RMT) { return; }

            String baseCapUri = resources.getString(R.string.capuribase);
            // Stays null when the classification matches none of the branches, and is then passed
            // to the fragment as is.
            String alertDetailsScreenTitle = null;
            try {

                // Set up the CAP Display Fragment for Vellero's Alerts
                if (alertClassification == Alert.CLASS_PRESIDENTIAL) {
                    alertDetailsScreenTitle = resources.getString(R.string.label_type_presidential);
                } else if (alertClassification == Alert.CLASS_RMT) {
                    alertDetailsScreenTitle = resources.getString(R.string.label_type_required_mTest);
                } else if (alertClassification == Alert.CLASS_AMBER) {
                    alertDetailsScreenTitle = resources.getString(R.string.label_type_child_abduction);
                } else if (alertClassification == Alert.CLASS_EXTREME) {
                    alertDetailsScreenTitle = resources.getString(R.string.label_type_extereme_IT);
                } else if (alertClassification == Alert.CLASS_SEVERE) {
                    alertDetailsScreenTitle = resources.getString(R.string.label_type_severe_IT);
                }
                AlertDetailsFragment detailFrag = new AlertDetailsFragment();
                // The alert's stored CAP path is appended directly to the base URI from resources.
                detailFrag.setCapUri(baseCapUri + selectedalert.cap_view_uri);
                detailFrag.setAlertType(alertDetailsScreenTitle);
                FragmentTransaction ft = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                // Replacing content_frame and adding the transaction to the back stack lets Back
                // return to the alert list.
                ft.replace(R.id.content_frame, detailFrag);
                ft.addToBackStack(null);
                ft.commit();

            } catch (Resources.NotFoundException e) {
                NLog.d(context, "Not able to get resource, call to getResources() was failed  " + e.toString());
            } catch (Exception e) {
                NLog.d(context, "Exception in click event  " + e.toString());
            }

        }
    }

    /**
     * ViewHolder use to hold alerts views
     */
    public static class ViewHolder {
        public TextView alertDetailsTextView;
        public TextView expiredTimeValueTextView;
        public ImageView sideBarImageView;
        public ImageView arrowBarImageView;

        public ViewHolder() {
        }
    }
}
