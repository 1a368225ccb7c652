/*
 * Adapter that turns a list of story maps (keys "title", "id", "img") into list rows. Each row
 * shows the title with " (UPI)" appended and an image. The image is taken from LoadImage's cache
 * when possible; otherwise a LoadImage task is started. Tapping a row opens a NewsItemFragment for
 * that story in content_frame and adds it to the back stack.
 */
package com.zalvora.notificationclient.News;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvora.notificationclient.LoadImage;
import com.zalvora.notificationclient.NLog;
import com.zalvora.notificationclient.R;

import java.net.URL;
import java.util.HashMap;
import java.util.List;

class NewsListAdapter extends BaseAdapter {
    private List<HashMap> allNews;
    private LayoutInflater mInflater;
    private Context context;

    /**
     * The list is held by reference, and the context must be an AppCompatActivity because the
     * click handler casts it to one.
     */
    public NewsListAdapter(Context context, List<HashMap> news_items){
        allNews = news_items;
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return allNews.size();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the story map.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflates and caches the child views only for new rows. Recycled rows reuse the
        // ViewHolder stored in their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.news_item, parent, false);
            holder = new ViewHolder();
            holder.newsTitle = (TextView) convertView.findViewById(R.id.newsTitle);
            holder.newsImage = (ImageView) convertView.findViewById(R.id.newsImg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String titleActual = allNews.get(position).get("title") + " (UPI)";
        holder.newsTitle.setText(titleActual);
        holder.newsImage.setTag(titleActual);

        try {
            String imgUrl = (String) allNews.get(position).get("img");
            URL iu = null;
            // The string "null" marks a story without an image, and the loader is then called with
            // a null URL. A map with no "img" key throws here and is only logged.
            if (!imgUrl.equals("null")) {
                iu = new URL(imgUrl);
            }
            if (!LoadImage.tryLoadFromCache(context.getResources(), holder.newsImage, iu)) {
                LoadImage li = new LoadImage(context.getResources(), holder.newsImage, iu);
                li.execute();
            }
        } catch (Exception e) {
            NLog.d(context, "Issue attempting to download story image: " + e.toString());
        }

        // A new listener is set on every bind, so a recycled row opens the story at its current
        // position.
        convertView.setOnClickListener(new listItemClickListener(position));

        return convertView;
    }

    class listItemClickListener implements View.OnClickListener {
        int position;

        public listItemClickListener(int pos) {
            position = pos;
        }

        public void onClick(View v) {
            HashMap m = allNews.get(position);

            NewsItemFragment nfrag = new NewsItemFragment();
            nfrag.setDetails((String)m.get("id"), (String)m.get("title"), (String)m.get("img"));

            FragmentTransaction ft = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, nfrag);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    private static class ViewHolder {
        public TextView newsTitle;
        public ImageView newsImage;
    }
}
