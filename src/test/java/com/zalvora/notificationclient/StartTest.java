package com.zalvora.notificationclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppHarness host;

    @Before
    public void setUp() throws Exception {
        host = new AppHarness();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void launchAgreesThenOpensMainScreenAndServiceSubscribes() throws Exception {
        MainActivity main = host.launch();
        host.awaitRouter("SUBSCRIBE config/1");
        host.awaitRouter("SUBSCRIBE community/1");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AboutDisplayFragment);
    }
}
