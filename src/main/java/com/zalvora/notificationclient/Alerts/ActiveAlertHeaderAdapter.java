/*
 * Flattens several named child adapters into one list, where each section gives one header row
 * followed by its child adapter's rows. Sections are walked in insertion order, and each section
 * takes up its child count plus one position. getItem, getItemViewType and getView all map a list
 * position to a section and an index inside it by subtracting section sizes in turn. Header views
 * get their icon and background by matching the header text against the localized alert-type
 * labels, and child rows are drawn by the child adapter. Sections must be added with addSection
 * before the list is shown.
 */
package com.zalvora.notificationclient.Alerts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvora.notificationclient.Database.Alerts.Alert;
import com.zalvora.notificationclient.R;
import com.zalvora.notificationclient.ZalvoraUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ActiveAlertHeaderAdapter displays alert headers which holds list items for each alert types.
 */
class ActiveAlertHeaderAdapter extends BaseAdapter {
    /**
     * The insertion order of this map is the on-screen order of the sections, and all the position
     * arithmetic below relies on it. It is keyed by section name, so adding a name twice replaces
     * that section's adapter.
     */
    private final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
    /**
     * Each name passed to addSection is appended here, including a repeated name.
     */
    private final ArrayAdapter<String> headers;
    /**
     * Header rows always use type 0, so child view types are shifted to start at 1.
     */
    private final static int TYPE_SECTION_HEADER = 0;
    private final LayoutInflater mInflater;
    private Context mContext;
    /**
     * Replaced in the constructor by the color map from ZalvoraUtil and looked up by section name
     * in getView. The value is unboxed there, so the four non-presidential header names must be
     * keys of this map.
     */
    private Map<String, Integer> sectionsBgColorMap = new LinkedHashMap<String, Integer>();
    public final Map<String, Integer> alertTypeSectionIcon = new LinkedHashMap<String, Integer>();

    /**
     * Starts with no sections; only the color map, header adapter and inflater are set up here.
     */
    ActiveAlertHeaderAdapter(Context mContext, List<Alert> listAlert) {
        this.sectionsBgColorMap = ZalvoraUtil.getInstance(mContext).getAlertListSectionBgColor();
        //Hold list of each alert type which is providing section header to the individual alert listview items
        headers = new ArrayAdapter<String>(mContext, R.layout.alerts_list_section_layout, R.id.alerts_sections_header);
        this.mContext = mContext;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Records the name in headers and maps it to its child adapter in sections.
     */
    void addSection(String section, Adapter adapter) {
        headers.add(section);
        for (int indexAdaptor = 0; indexAdaptor < this.headers.getCount(); indexAdaptor++) {
            sections.put(section, adapter);
        }
    }

    @Override
    public Object getItem(int position) {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if (position == 0) return section;
            if (position < size) return adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        return null;
    }

    @Override
    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;
        // Each section adds one header row, so sections of 2 and 3 items give 3 + 4 = 7 rows.
        for (Adapter adapter : this.sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // assume that headers count for one, then total all sections
        int total = 1;
        for (Adapter adapter : this.sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // Child types are offset by 1 plus the type counts of all earlier sections. If A has 1
        // type and B has 2, A's rows get type 1 and B's rows get 2 or 3, which fits the 4 types
        // reported by getViewTypeCount.
        int type = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) return TYPE_SECTION_HEADER;
            if (position < size) return type + adapter.getItemViewType(position - 1);

            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        // Reached only when the position is beyond the last section.
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked. A position past the end gives -1 and so counts as
        // enabled.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;
        // This fresh holder is used only when a header view is inflated; a recycled view supplies
        // its own holder from its tag.
        ViewHolder holder = new ViewHolder();
        int sectionnum = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;
            if (position == 0) {
                // ListView recycles by view type, so a non-null convertView here was built for a
                // header and carries a header ViewHolder in its tag.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.alerts_list_section_layout, parent, false);
                    holder.alertHeaderTextView = (TextView) convertView.findViewById(R.id.alerts_sections_header);
                    holder.alertHeaderRelativeLayout = (android.widget.RelativeLayout) convertView.findViewById(R.id.alert_section_relative_layout);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.alertHeaderTextView.setText(section.toString());
                // The icon view is looked up again on every bind because it is not filled in when
                // the holder is first created.
                holder.alertTypeHeaderIcon = (ImageView) convertView.findViewById(R.id.alert_type_header_icon);
                // Matching is done on the displayed text against the localized labels. A section
                // name matching none of them keeps whatever icon and background the recycled view
                // last had.
                if (holder.alertHeaderTextView.getText().equals(mContext.getResources().getString(R.string.label_type_presidential))) {
                    holder.alertTypeHeaderIcon.setImageResource(R.drawable.label_section_presidential);
                    holder.alertHeaderTextView.setBackgroundResource(R.drawable.header_presidential_alert);
                } else if (holder.alertHeaderTextView.getText().equals(mContext.getResources().getString(R.string.label_type_child_abduction))) {
                    holder.alertTypeHeaderIcon.setImageResource(R.drawable.label_section_amber_child);
                    // For these types a color is set first and then replaced by the drawable
                    // resource set on the next line.
                    holder.alertHeaderTextView.setBackgroundColor(sectionsBgColorMap.get(section));
                    holder.alertHeaderTextView.setBackgroundResource(R.drawable.header_amber_child_abduction_alert);
                } else if (holder.alertHeaderTextView.getText().equals(mContext.getResources().getString(R.string.label_type_extereme_IT))) {
                    holder.alertTypeHeaderIcon.setImageResource(R.drawable.label_section_extreme_imminent);
                    holder.alertHeaderTextView.setBackgroundColor(sectionsBgColorMap.get(section));
                    holder.alertHeaderTextView.setBackgroundResource(R.drawable.header_extreme_imminent_alert);
                } else if (holder.alertHeaderTextView.getText().equals(mContext.getResources().getString(R.string.label_type_required_mTest))) {
                    holder.alertTypeHeaderIcon.setImageResource(R.drawable.label_section_required_monthly_test);
                    holder.alertHeaderTextView.setBackgroundColor(sectionsBgColorMap.get(section));
                    holder.alertHeaderTextView.setBackgroundResource(R.drawable.header_required_monthly_test_alert);
                } else if (holder.alertHeaderTextView.getText().equals(mContext.getResources().getString(R.string.label_type_severe_IT))) {
                    holder.alertTypeHeaderIcon.setImageResource(R.drawable.label_section_severe_imminent);
                    holder.alertHeaderTextView.setBackgroundColor(sectionsBgColorMap.get(section));
                    holder.alertHeaderTextView.setBackgroundResource(R.drawable.header_severe_imminent_alert);
                }
                result = convertView;
                break;
            }
            if (position < size) {
                // The child adapter receives the index within its own section, because the header
                // takes slot 0.
                result = adapter.getView(position - 1, convertView, parent);
                break;
            }
            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        // Stays null when the position is past the end of every section.
        return result;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever sections are added or resized.
        return position;
    }

    /**
     * Caches the header's views in the view tag so recycled headers skip the findViewById lookups.
     */
    private static class ViewHolder {
        TextView alertHeaderTextView;
        RelativeLayout alertHeaderRelativeLayout;
        ImageView alertTypeHeaderIcon;
    }
}
