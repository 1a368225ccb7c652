package com.zalvora.notificationclient.VNAPS.VNAPSDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.Fragment;

import com.zalvora.notificationclient.Database.VNAPS.Campaign;
import com.zalvora.notificationclient.Database.VNAPS.CampaignManager;
import com.zalvora.notificationclient.AppHarness;
import com.zalvora.notificationclient.FieldTestTest;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A field-test campaign's status as its page shows it: from its times, unless paused or finished. */
@RunWith(RobolectricTestRunner.class)
public class CampaignStatusTest {
    private AppHarness host;
    private MainActivity main;
    private CampaignManager campaigns;

    @Before
    public void setUp() throws Exception {
        host = new AppHarness();
        main = host.launch();
        campaigns = new CampaignManager(host.app);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /** Loads a stored campaign as its page does; returns the status shown, checking the one stored. */
    private String shown(long startFromNow, long endFromNow, String stored) {
        long now = System.currentTimeMillis() / 1000;
        Campaign c = new Campaign("c", now + startFromNow, now + endFromNow, true, true, 120, 0, 3, 200, stored);
        campaigns.createCampaign(c);
        String status = new CampaignLoader(host.app).loadFTCampaign(campaigns.getCampaignById(c.id)).status;
        assertEquals(status, campaigns.getCampaignById(c.id).status);
        return status;
    }

    @Test
    public void statusFollowsTheTimesUnlessPausedOrFinished() {
        assertEquals("Scheduled", shown(3600, 7200, ""));
        assertEquals("Active", shown(-60, 3600, "Scheduled"));
        assertEquals("Completed", shown(-7200, -60, "Active"));
        assertEquals("Paused", shown(-60, 3600, "Paused"));
        assertEquals("Completed", shown(-7200, -60, "Paused"));
        assertEquals("Canceled", shown(-60, 3600, "Canceled"));
        assertEquals("Completed", shown(3600, 7200, "Completed"));
    }

    @Test
    public void aScheduledCampaignsResultsPageCannotBePaused() {
        shown(3600, 7200, "");
        CampaignResultsFragmentMain results = CampaignResultsFragmentMain.newInstance(1);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, results).commit();
        host.idle();
        Fragment page = results.getChildFragmentManager().getFragments().get(0);
        assertFalse(page.getView().findViewById(R.id.pause).isEnabled());
    }
}
