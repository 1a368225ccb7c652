package com.zalvora.notificationclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalvora.notificationclient.News.NewsItemFragment;
import com.zalvora.notificationclient.News.NewsListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.net.URI;

import stubs.NewsStandIn;

/** The news sections from the news server as tabs, and one story. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private AppHarness host;
    private NewsStandIn news;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new AppHarness();
        String base = host.app.getString(R.string.newsuribase);
        news = new NewsStandIn(URI.create(base).getPort());
        news.addStory("Sports News", "Football", "1002", "City side wins the regional final", null, "<p>Won 2-1 in extra time.</p>");
        news.addStory("Top News", "Local", "1001", "Harbour bridge reopens", base + "/bridge.png", "<p>Open again on Monday.</p>");
        news.start();
        main = host.launch();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        news.stop();
    }

    /** The drawer's News item, then the tabs once the sections have come. */
    private TabHost sections() throws InterruptedException {
        ListAdapter drawer = main.drawerList.getAdapter();
        for (int i = 0; i < drawer.getCount(); i++) {
            View v = drawer.getView(i, null, main.drawerList);
            if (((TextView) v).getText().toString().equals("News")) {
                v.performClick();
                break;
            }
        }
        host.idle();
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(f instanceof NewsListFragment);
        TabHost tabs = f.getView().findViewById(R.id.newstabs);
        // Robolectric's TabHost keeps the tabs in its shadow: tab i is the current tab's spec after setCurrentTab(i)
        host.await(() -> shadowOf(tabs).getSpecByTag("Sports") != null);
        return tabs;
    }

    private static String tab(TabHost tabs, int i) {
        tabs.setCurrentTab(i);
        return ((TextView) shadowOf(shadowOf(tabs).getCurrentTabSpec()).getIndicatorAsView().findViewById(R.id.tabsText)).getText().toString();
    }

    @Test
    public void newsItemShowsTheSectionsAsTabs() throws Exception {
        TabHost tabs = sections();
        assertEquals("Top News", tab(tabs, 0));
        assertEquals("Sports", tab(tabs, 1));
        ListView sports = (ListView) tabs.getCurrentView();
        View row = sports.getAdapter().getView(0, null, sports);
        assertEquals("City side wins the regional final (UPI)", ((TextView) row.findViewById(R.id.newsTitle)).getText().toString());
        // a story without an image shows the placeholder
        ImageView img = row.findViewById(R.id.newsImg);
        host.await(() -> img.getDrawable() instanceof BitmapDrawable);
        assertEquals(R.drawable.placeholder, shadowOf(((BitmapDrawable) img.getDrawable()).getBitmap()).getCreatedFromResId());
    }

    @Test
    public void aStoryOpensWithItsBody() throws Exception {
        TabHost tabs = sections();
        ListView top = (ListView) tabs.getCurrentView();
        top.getAdapter().getView(0, null, top).performClick();
        host.idle();
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(f instanceof NewsItemFragment);
        ShadowWebView web = shadowOf(((NewsItemFragment) f).webview);
        host.await(() -> web.getLastLoadData() != null);
        String page = web.getLastLoadData().data;
        assertTrue(page, page.startsWith("<h3>Harbour bridge reopens</h3>"));
        assertTrue(page, page.contains("<img src='" + host.app.getString(R.string.newsuribase) + "/bridge.png'>"));
        assertTrue(page, page.endsWith("<p>Open again on Monday.</p>"));
    }
}
