package com.galtelio.app;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() { Page.devices(); }

    @Test
    public void startsWithBridgeServingBundledPageAndAnswersPianoMidi() throws Exception {
        Page page = Page.launch();
        assertNotNull(page.activity.getBridge().getPlugin("PianoMidi"));
        assertEquals("public", page.activity.getBridge().getServerBasePath());
        assertTrue(page.fetch("https://localhost/").contains("<title>Piano lessons</title>"));
        String id = page.call("info", "{}");
        assertTrue(page.data(id).getBoolean("midi"));
    }
}
