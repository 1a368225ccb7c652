/*
 * Binds a list of WifiInfoDatabase records to rows built from visible_ssids_layout, one row per
 * network, showing its ssid, strength, frequency, channel, bssid, manufacturer and encryption.
 * getView reuses recycled rows through a Holder stored in each row's tag, so the seven
 * findViewById lookups run only when a row is first inflated.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSDisplay;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvora.notificationclient.Database.VNAPS.WifiInfoDatabase;
import com.zalvora.notificationclient.R;

import java.util.List;
import java.util.Locale;

class CampaignResultsDetailsListViewAdapter extends BaseAdapter {

	private List<WifiInfoDatabase> visibleSSIDs;
	private Context context;

	CampaignResultsDetailsListViewAdapter(Context context, List<WifiInfoDatabase> visibleSSIDs){
		this.visibleSSIDs = visibleSSIDs;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so getView is never asked for a position.
		return visibleSSIDs != null ? visibleSSIDs.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId return fixed values; getView reads the list directly by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView == null){
			// The context must be an Activity, because the cast is what gives access to its layout
			// inflater.
			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.visible_ssids_layout, parent, false);
			holder = createNewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}

		WifiInfoDatabase currentSsid = visibleSSIDs.get(position);
		holder.ssid.setText(currentSsid.ssid);
		// Strength and channel are formatted with the default locale, so the digits follow the
		// device's number format.
		holder.strength.setText(String.format(Locale.getDefault(), "%d", currentSsid.strength));
		// The raw frequency is turned into display text by ResultsUtils.getFrequency.
		holder.frequency.setText(ResultsUtils.getFrequency(currentSsid.frequency));
		holder.channel.setText(String.format(Locale.getDefault(), "%d", currentSsid.channel));
		holder.bssid.setText(currentSsid.bssid);
		holder.manufacturer.setText(currentSsid.manufacturer);
		holder.encryption.setText(currentSsid.encryption);
		return convertView;
	}

	private Holder createNewHolder(View convertView){
		Holder holder = new Holder();
		holder.ssid = (TextView) convertView.findViewById(R.id.ssid);
		holder.strength = (TextView) convertView.findViewById(R.id.strength);
		holder.frequency = (TextView) convertView.findViewById(R.id.frequency);
		holder.channel = (TextView) convertView.findViewById(R.id.channel);
		holder.bssid = (TextView) convertView.findViewById(R.id.bssid);
		holder.manufacturer = (TextView) convertView.findViewById(R.id.manufacturer);
		holder.encryption = (TextView) convertView.findViewById(R.id.encryption);
		return holder;
	}

	/**
	 * Caches a row's seven TextViews so that a recycled row can be rebound without searching its
	 * view tree again.
	 */
	private class Holder{
		TextView ssid, strength, frequency, channel, bssid, manufacturer, encryption;
	}
}
