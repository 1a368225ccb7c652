/*
 * Renders a campaign's results as list rows showing time, a network mode icon, cell site, sector,
 * signal strength and TCP download speed, with rows that are not uploaded tinted red. Each result
 * is turned once into a ResultsWrapper of display strings and cached by position in a SparseArray,
 * so later getView calls for that position reuse it. The wrapper chooses which network record to
 * show by a fixed priority and converts the UTC timestamp to local time.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSDisplay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvora.notificationclient.Database.VNAPS.CampaignResult;
import com.zalvora.notificationclient.Database.VNAPS.CellCdma;
import com.zalvora.notificationclient.Database.VNAPS.CellGsm;
import com.zalvora.notificationclient.Database.VNAPS.CellLte;
import com.zalvora.notificationclient.Database.VNAPS.CellWcdma;
import com.zalvora.notificationclient.Database.VNAPS.WifiInfoDatabase;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class CampaignResultsListViewAdapter extends BaseAdapter {

	private List<CampaignResult> campaignResults;
	private Context context;
	/**
	 * Wrappers are built once per position and never rebuilt, so a row shows its result as it was
	 * when first displayed.
	 */
	private SparseArray<ResultsWrapper> resultsWrappers;

	CampaignResultsListViewAdapter(Context context,
			List<CampaignResult> campaignResultsList) {
		this.context = context;
		this.campaignResults = campaignResultsList;
		// The initial capacity equals the number of results.
		resultsWrappers = new SparseArray<ResultsWrapper>(getCount());
	}

	@Override
	public int getCount() {
		return campaignResults != null ? campaignResults.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The context must be an Activity for this cast. Unlike the detail adapter, no holder
			// is kept, so the views are looked up on every call.
			convertView = ((Activity) context).getLayoutInflater().inflate(
					R.layout.campaign_result_listview_fragment, parent, false);
		}

        LinearLayout mainLayout = (LinearLayout) convertView.findViewById(R.id.listview_fragment);

		TextView time = (TextView) mainLayout.findViewById(R.id.time);
		TextView cellSite = (TextView) mainLayout.findViewById(R.id.cellsite);
		TextView sector = (TextView) mainLayout.findViewById(R.id.sector);
		TextView tcpDown = (TextView) mainLayout.findViewById(R.id.tcp_down);
		TextView strength = (TextView) mainLayout.findViewById(R.id.strength);
		ImageView mode = (ImageView) mainLayout.findViewById(R.id.mode);

		ResultsWrapper result;
		if (resultsWrappers.get(position) != null) {
			result = resultsWrappers.get(position);
		} else {
			result = new ResultsWrapper(campaignResults.get(position));
			// The new wrapper is stored under its position; append accepts any key order.
			resultsWrappers.append(position, result);
		}

		// Both branches set the background, because a recycled row would otherwise keep the
		// previous row's tint.
		if(!result.uploaded){
            mainLayout.setBackgroundColor(Color.parseColor("#FF9090"));
        } else {
            mainLayout.setBackgroundColor(Color.TRANSPARENT);
        }

		time.setText(result.timestamp);
        // The mode icon is chosen from the result's type by ResultsUtils.getConnPicture.
        mode.setBackgroundResource(ResultsUtils.getConnPicture(result.mode));
		sector.setText(result.sector);
		cellSite.setText(result.cellSite);
		strength.setText(result.strength);
		tcpDown.setText(result.tcpDown);

		return convertView;
	}

	private class ResultsWrapper {
		String cellSite, sector, tcpDown, strength, mode, timestamp;
		boolean uploaded;

		/**
		 * Captures a result's display values once, converting numbers to strings so getView only
		 * has to assign text.
		 */
		ResultsWrapper(CampaignResult result) {
			this.mode = result.type;
			this.timestamp = convertDate(result.datetime);
			List<CellCdma> cdma = new ArrayList<CellCdma>(result.cdma_cell);
			List<CellWcdma> wcdma = new ArrayList<CellWcdma>(result.wcdma_cell);
			List<CellGsm> gsm = new ArrayList<CellGsm>(result.gsm_cell);
			List<CellLte> lte = new ArrayList<CellLte>(result.lte_cell);

			List<WifiInfoDatabase> wifi = new ArrayList<WifiInfoDatabase>(
					result.wifi_info);

			// Priority order: the first wifi record if the type is "wifi" (any case), otherwise
			// the last LTE cell, then the last CDMA cell unless the type is exactly "lte", then
			// the last WCDMA cell, then the last GSM cell. For example, a "wifi" result with no
			// wifi records but one LTE cell shows that cell's enb, sector and rsrp. If nothing
			// matches, the three fields stay null and their TextViews show empty text.
			if (wifi.size() > 0 && mode.equalsIgnoreCase("wifi")) {
				WifiInfoDatabase wifiInfo = wifi.get(0);
				this.cellSite = wifiInfo.ssid;
				this.sector = Integer.toString(wifiInfo.channel);
				this.strength = Integer.toString(wifiInfo.strength);

			} else if (lte.size() > 0) {
				CellLte cellLte = lte.get(lte.size() - 1);
				this.sector = Integer.toString(cellLte.sector);
				this.cellSite = Integer.toString(cellLte.enb);
				this.strength = Integer.toString(cellLte.rsrp);

			} else if (cdma.size() > 0 && !result.type.equals("lte")) {
				CellCdma cellCdma = cdma.get(cdma.size() - 1);
				this.sector = Integer.toString(cellCdma.sector);
				this.cellSite = Integer.toString(cellCdma.cell_id);
				// For CDMA, strength comes from the result's own dbm value, not from the cell
				// record.
				this.strength = Integer.toString(result.dbm);

			} else if (wcdma.size() > 0) {
				CellWcdma cellWcdma = wcdma.get(wcdma.size() - 1);
				this.sector = Integer.toString(cellWcdma.sector);
				this.cellSite = cellWcdma.cell_id;
				this.strength = cellWcdma.dbm;

			} else if (gsm.size() > 0) {
				CellGsm cellGsm = gsm.get(gsm.size() - 1);
				this.sector = Integer.toString(cellGsm.sector);
				this.cellSite = Integer.toString(cellGsm.cell_id);
				this.strength = cellGsm.dbm;
			}

			// Download text is set from the TCP speed by ResultsUtils.getDownload, whichever
			// network branch was taken.
			this.tcpDown = ResultsUtils.getDownload(result.tcp_speed);
			this.uploaded = result.upload_status;
		}

		/**
		 * Parses minute-precision timestamps ending in a literal Z as UTC and reformats them in
		 * the device's time zone. For example, 14:30 UTC on a device at UTC+2 becomes 16:30:00,
		 * with seconds always 00.
		 */
		private String convertDate(String date) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm'Z'", Locale.getDefault());

			Date newDate;

			try {

				// The pattern treats Z as a literal, so the UTC zone has to be set explicitly
				// before parsing.
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				newDate = simpleDateFormat.parse(date);

				simpleDateFormat.setTimeZone(TimeZone.getDefault());
				// The literal newline puts the date and the time on separate lines of the row's
				// time text.
				SimpleDateFormat simpleDateFormatNew = new SimpleDateFormat(
						"MM/dd/yyyy'\n'HH:mm:ss", Locale.getDefault());

				date = simpleDateFormatNew.format(newDate);

			} catch (ParseException e) {
				// When parsing fails, the input string is returned unchanged and shown as is.
				Log.e("Campaign result", "Cannot convert the time");
			}

			return date;
		}

	}
}
