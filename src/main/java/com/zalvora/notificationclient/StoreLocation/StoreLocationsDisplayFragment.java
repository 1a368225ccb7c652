/*
 * Shows the details of one store: name, address, phone, the hours for each day of the week,
 * buttons for directions and a map, and a banner ad. The caller sets the store id with setStoreId
 * before the fragment is shown, onSaveInstanceState keeps it in the saved state, and onCreateView
 * restores it, looks the store up through StoreLocationsProcessor and hands the view to
 * populateDisplay. Hours stored as "open-close" are split, and each side is formatted by asTime
 * and amPm; any other text is shown as it is. The click listeners read the looked-up location at
 * click time to dial the phone, open driving directions or replace the content frame with a map of
 * this store.
 */
package com.zalvora.notificationclient.StoreLocation;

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

import com.google.android.gms.ads.AdView;
import com.zalvora.notificationclient.AdController;
import com.zalvora.notificationclient.Database.SiteLocation;
import com.zalvora.notificationclient.Database.StoreLocationsProcessor;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.R;
import com.zalvora.notificationclient.ZalvoraUtil;

import java.util.Locale;

public class StoreLocationsDisplayFragment extends Fragment {

    /**
     * Set through setStoreId, kept in the saved instance state and read in onCreateView; left
     * unset it stays 0.
     */
    private int storeId;
    /**
     * The store looked up by storeId in onCreateView. It may be null, and then populateDisplay
     * only shows a toast. The click listeners set up in populateDisplay read this field when
     * clicked, not when they are created.
     */
    private SiteLocation location;
    /**
     * Holds the banner returned by AdController.loadAd, and is assigned only when ads are enabled
     * for "stores/detail".
     */
    private AdView adDisplay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // The current value is the default, so a bundle without the key keeps whatever
            // setStoreId set.
            this.storeId = savedInstanceState.getInt("storeId", this.storeId);
        }

        View storeItemView = inflater.inflate(
                R.layout.storedisplay, container, false);

        StoreLocationsProcessor storeproc = new StoreLocationsProcessor(getActivity());
        // Runs on every view creation, so returning from the map reads the store again. The result
        // may be null, and populateDisplay handles that case.
        location = storeproc.getById(this.storeId);
        populateDisplay(storeItemView);

        setHasOptionsMenu(true);;

        RelativeLayout adLayout = (RelativeLayout)storeItemView.findViewById(R.id.storedisplay_adlayout);
        AdController ac = new AdController(getActivity());
        ac.load();
        // These checks only log the ad settings for the "stores/detail" key. The banner itself is
        // loaded below under the same isEnabled test.
        if (ac.isEnabled("stores/detail")) {
            Log.d("NotificationClient", "Ad is enabled for stores/detail");
        }
        if (ac.isTest("stores/detail")) {
            Log.d("NotificationClient", "Ad is test mode for stores/detail");
        }
        Log.d("NotificationClient", "Ad unit for stores/detail is: " + ac.getAdUnit("stores/detail"));

        // Each new view gets its own banner, also when it is rebuilt on return from the map.
        if (ac.isEnabled("stores/detail")) {
            adDisplay = ac.loadAd(getActivity(), adLayout, "stores/detail");
        }

        return storeItemView;
    }

    /**
     * Picks the AM/PM label from the raw HHMM text: values below 1200 give "AM" and 1200 or more
     * give "PM", so "0930" gives AM while "1200" and "1730" give PM. Text that is not an integer
     * is logged and gives a single space, so the label stays blank.
     */
    private String amPm(String time) {
        String s;
        try {
            s = 1200 > Integer.parseInt(time) ? "AM" : "PM";
        } catch (NumberFormatException e) {
            Log.e("NotificationClient", "Cannot convert time to integer: '" + time + "'");
            s = " ";
        }
        return s;
    }

    /**
     * Turns raw HHMM text into a 12-hour "h:mm" string. Values from 1300 up lose 1200, then the
     * hour is value/100 and the minutes are value%100 padded to two digits. For example, "1730"
     * becomes 530 and then "5:30", "1215" stays "12:15", "0930" gives "9:30" and "0000" gives
     * "0:00". Text that is not an integer is logged and returned unchanged.
     */
    private String asTime(String time) {
        int hour;
        try {
            hour = Integer.parseInt(time);
            if (hour >= 1300)
                hour = hour - 1200;
        } catch (NumberFormatException e) {
            Log.e("NotificationClient", "Cannot convert time to integer: '" + time + "'");
            return time;
        }

        time = String.format(Locale.getDefault(), "%d:%02d",
                hour / 100, hour % 100);
        return time;
    }

    /**
     * All five views for each day are looked up before the null check, so the layout must hold
     * every id. They are filled only when a location was found.
     */
    private void populateDisplay(View parentView) {
        TextView monOpen;
        TextView monOpenAmPm;
        TextView monClose;
        TextView monCloseAmPm;
        TextView monDash;

        TextView tueOpen;
        TextView tueOpenAmPm;
        TextView tueClose;
        TextView tueCloseAmPm;
        TextView tueDash;

        TextView wedOpen;
        TextView wedOpenAmPm;
        TextView wedClose;
        TextView wedCloseAmPm;
        TextView wedDash;

        TextView thrOpen;
        TextView thrOpenAmPm;
        TextView thrClose;
        TextView thrCloseAmPm;
        TextView thrDash;

        TextView friOpen;
        TextView friOpenAmPm;
        TextView friClose;
        TextView friCloseAmPm;
        TextView friDash;

        TextView satOpen;
        TextView satOpenAmPm;
        TextView satClose;
        TextView satCloseAmPm;
        TextView satDash;

        TextView sunOpen;
        TextView sunOpenAmPm;
        TextView sunClose;
        TextView sunCloseAmPm;
        TextView sunDash;

        String[] strHours;
        TextView nameText = (TextView) parentView.findViewById(R.id.storeName);
        TextView addressText = (TextView) parentView.findViewById(R.id.addressText);
        monOpen = (TextView) parentView.findViewById(R.id.MondayOpen);
        monOpenAmPm = (TextView) parentView.findViewById(R.id.MondayOpenAmPm);
        monClose = (TextView) parentView.findViewById(R.id.MondayClose);
        monCloseAmPm = (TextView) parentView.findViewById(R.id.MondayCloseAmPm);
        monDash = (TextView) parentView.findViewById(R.id.MondayDash);
        tueOpen = (TextView) parentView.findViewById(R.id.TuesdayOpen);
        tueOpenAmPm = (TextView) parentView.findViewById(R.id.TuesdayOpenAmPm);
        tueClose = (TextView) parentView.findViewById(R.id.TuesdayClose);
        tueCloseAmPm = (TextView) parentView.findViewById(R.id.TuesdayCloseAmPm);
        tueDash = (TextView) parentView.findViewById(R.id.TuesdayDash);
        wedOpen = (TextView) parentView.findViewById(R.id.WednesdayOpen);
        wedOpenAmPm = (TextView) parentView.findViewById(R.id.WednesdayOpenAmPm);
        wedClose = (TextView) parentView.findViewById(R.id.WednesdayClose);
        wedCloseAmPm = (TextView) parentView.findViewById(R.id.WednesdayCloseAmPm);
        wedDash = (TextView) parentView.findViewById(R.id.WednesdayDash);
        thrOpen = (TextView) parentView.findViewById(R.id.ThursdayOpen);
        thrOpenAmPm = (TextView) parentView.findViewById(R.id.ThursdayOpenAmPm);
        thrClose = (TextView) parentView.findViewById(R.id.ThursdayClose);
        thrCloseAmPm = (TextView) parentView.findViewById(R.id.ThursdayCloseAmPm);
        thrDash = (TextView) parentView.findViewById(R.id.ThursdayDash);
        friOpen = (TextView) parentView.findViewById(R.id.FridayOpen);
        friOpenAmPm = (TextView) parentView.findViewById(R.id.FridayOpenAmPm);
        friClose = (TextView) parentView.findViewById(R.id.FridayClose);
        friCloseAmPm = (TextView) parentView.findViewById(R.id.FridayCloseAmPm);
        friDash = (TextView) parentView.findViewById(R.id.FridayDash);
        satOpen = (TextView) parentView.findViewById(R.id.SaturdayOpen);
        satOpenAmPm = (TextView) parentView.findViewById(R.id.SaturdayOpenAmPm);
        satClose = (TextView) parentView.findViewById(R.id.SaturdayClose);
        satCloseAmPm = (TextView) parentView.findViewById(R.id.SaturdayCloseAmPm);
        satDash = (TextView) parentView.findViewById(R.id.SaturdayDash);
        sunOpen = (TextView) parentView.findViewById(R.id.SundayOpen);
        sunOpenAmPm = (TextView) parentView.findViewById(R.id.SundayOpenAmPm);
        sunClose = (TextView) parentView.findViewById(R.id.SundayClose);
        sunCloseAmPm = (TextView) parentView.findViewById(R.id.SundayCloseAmPm);
        sunDash = (TextView) parentView.findViewById(R.id.SundayDash);

        final TextView phoneText = (TextView) parentView.findViewById(R.id.storePhoneText);
        RelativeLayout phoneLayout = (RelativeLayout) parentView.findViewById(R.id.PhoneNumberClick2Call);

        // With no store, the views keep their layout defaults and no click listeners are set, so
        // the buttons do nothing.
        if (location == null) {
            CharSequence text = "Store list updated - please select again.";
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(getActivity(), text, duration);
            toast.show();
            Log.e("NotificationClient", "Null location to display.");
        } else {
            nameText.setText(location.name);
            // Gives the street on one line and then city, state and zip, for example "12 Main
            // St\nTown, ST  12345".
            addressText.setText(String.format("%s\n%s, %s  %s",
                    location.address, location.city,
                    location.state, location.zip));

            phoneText.setText(String.format("%s", location.phone));

            // The dial intent is built from location.phone with the "tel:" scheme at click time
            // and passed to ZalvoraUtil.startActivityIfHandled.
            phoneLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String url = "tel:" + location.phone;
                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    ZalvoraUtil.startActivityIfHandled(getActivity(), i);
                }
            });

            // MONDAY
            strHours = location.monhours.split("-");
            // split("-") gives two parts only for an "open-close" value, so "0900-1730" shows 9:00
            // AM, a dash, and 5:30 PM. Text such as "Closed" gives one part and is shown raw in
            // the open field, with the AM/PM, dash and close views hidden. "0900-" also gives one
            // part, because split drops trailing empty strings, and "9-5-7" gives three parts, so
            // both of these fall back as well.
            if (strHours.length == 2) {

                monOpen.setText(asTime(strHours[0]));
                monOpenAmPm.setText(amPm(strHours[0]));
                monClose.setText(asTime(strHours[1]));
                monCloseAmPm.setText(amPm(strHours[1]));
            } else {
                monOpen.setText(location.monhours);
                monOpenAmPm.setVisibility(View.GONE);
                monDash.setVisibility(View.GONE);
                monClose.setVisibility(View.GONE);
                monCloseAmPm.setVisibility(View.GONE);
            }

            // TUESDAY
            strHours = location.tuehours.split("-");
            // Uses the same two-part test and fallback as Monday. In this class, a day's hidden
            // views are only ever set to GONE and never made visible again.
            if (strHours.length == 2) {

                tueOpen.setText(asTime(strHours[0]));
                tueOpenAmPm.setText(amPm(strHours[0]));
                tueClose.setText(asTime(strHours[1]));
                tueCloseAmPm.setText(amPm(strHours[1]));
            } else {
                tueOpen.setText(location.tuehours);
                tueOpenAmPm.setVisibility(View.GONE);
                tueDash.setVisibility(View.GONE);
                tueClose.setVisibility(View.GONE);
                tueCloseAmPm.setVisibility(View.GONE);
            }

            // WEDNESDAY
            strHours = location.wedhours.split("-");
            if (strHours.length == 2) {

                wedOpen.setText(asTime(strHours[0]));
                wedOpenAmPm.setText(amPm(strHours[0]));
                wedClose.setText(asTime(strHours[1]));
                wedCloseAmPm.setText(amPm(strHours[1]));
            } else {
                wedOpen.setText(location.wedhours);
                wedOpenAmPm.setVisibility(View.GONE);
                wedDash.setVisibility(View.GONE);
                wedClose.setVisibility(View.GONE);
                wedCloseAmPm.setVisibility(View.GONE);
            }

            // THURSDAY
            strHours = location.thrhours.split("-");
            if (strHours.length == 2) {

                thrOpen.setText(asTime(strHours[0]));
                thrOpenAmPm.setText(amPm(strHours[0]));
                thrClose.setText(asTime(strHours[1]));
                thrCloseAmPm.setText(amPm(strHours[1]));
            } else {
                thrOpen.setText(location.thrhours);
                thrOpenAmPm.setVisibility(View.GONE);
                thrDash.setVisibility(View.GONE);
                thrClose.setVisibility(View.GONE);
                thrCloseAmPm.setVisibility(View.GONE);
            }

            // FRIDAY
            strHours = location.frihours.split("-");
            if (strHours.length == 2) {

                friOpen.setText(asTime(strHours[0]));
                friOpenAmPm.setText(amPm(strHours[0]));
                friClose.setText(asTime(strHours[1]));
                friCloseAmPm.setText(amPm(strHours[1]));
            } else {
                friOpen.setText(location.frihours);
                friOpenAmPm.setVisibility(View.GONE);
                friDash.setVisibility(View.GONE);
                friClose.setVisibility(View.GONE);
                friCloseAmPm.setVisibility(View.GONE);
            }

            // SATURDAY
            strHours = location.sathours.split("-");
            if (strHours.length == 2) {

                satOpen.setText(asTime(strHours[0]));
                satOpenAmPm.setText(amPm(strHours[0]));
                satClose.setText(asTime(strHours[1]));
                satCloseAmPm.setText(amPm(strHours[1]));
            } else {
                satOpen.setText(location.sathours);
                satOpenAmPm.setVisibility(View.GONE);
                satDash.setVisibility(View.GONE);
                satClose.setVisibility(View.GONE);
                satCloseAmPm.setVisibility(View.GONE);
            }

            // SUNDAY
            strHours = location.sunhours.split("-");
            // Sunday follows the same rule, so any change to the hours format has to touch all
            // seven blocks and both helpers together.
            if (strHours.length == 2) {

                sunOpen.setText(asTime(strHours[0]));
                sunOpenAmPm.setText(amPm(strHours[0]));
                sunClose.setText(asTime(strHours[1]));
                sunCloseAmPm.setText(amPm(strHours[1]));
            } else {
                sunOpen.setText(location.sunhours);
                sunOpenAmPm.setVisibility(View.GONE);
                sunDash.setVisibility(View.GONE);
                sunClose.setVisibility(View.GONE);
                sunCloseAmPm.setVisibility(View.GONE);
            }

            Button directionButton = (Button) parentView.findViewById(R.id.storeDirectionsButton);
            directionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Removes a "#" and the letters or digits after it, such as a suite number, so
                    // "12 Main St #4B" becomes "12 Main St" before city and state are added to the
                    // maps query.
                    String addressActual = location.address.replaceAll("#[a-zA-Z0-9]*", "").trim();

                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?&daddr="
                                    + addressActual + " " + location.city + " "
                                    + location.state));
                    startActivity(intent);
                }
            });

            Button mapbutton = (Button) parentView.findViewById(R.id.storeMapButton);
            mapbutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens the map in single-store mode with this store's id, and replaces the
                    // content frame through MainActivity.singleton's fragment manager.
                    Fragment fragment = StoreMapLocations.getInstance(location.id);
                    FragmentTransaction ft = MainActivity.singleton.getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.content_frame, fragment);
                    // Adding to the back stack lets Back return here. This fragment's view is then
                    // rebuilt through onCreateView, which reloads the store and a new banner.
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });

        }
    }

    /**
     * Must be called before the fragment's view is created, since onCreateView reads the id;
     * StoreLocationsFragment.onItemClick calls it right after construction. With no call and no
     * saved state, the id stays 0.
     */
    public void setStoreId(int storeid) {
        this.storeId = storeid;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "storeId", which is the key onCreateView reads back after the fragment is
        // recreated.
        outState.putInt("storeId", this.storeId);
    }

}
