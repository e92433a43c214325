package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {

    @Test
    public void theSearchOpensIntruderOnAnOpenChatInTheRequestFlow() throws Exception {
        Home home = Device.home();
        Device.write("Chats/closed-chat/MetaData/Safe", "true");
        Device.write("Chats/open-chat/MetaData/Safe", "false");
        ((BottomNavigationView) home.findViewById(R.id.Home_BOTTOM_NAVIGATION)).setSelectedItemId(R.id.NAV_LIVE_CHATS);
        Device.run(500);
        home.findViewById(R.id.FTTS_SEARCH_RANDOM_CHATS).performClick();
        Activity looking = Device.follow(home);
        assertTrue(looking instanceof LookingForRandomChat);
        Device.run(300);

        Activity intruder = Device.follow(looking);
        assertTrue(intruder instanceof Intruder);
        assertEquals("open-chat", intruder.getIntent().getStringExtra("CHAT_ID"));
        assertEquals("LFRC", intruder.getIntent().getStringExtra("CAME_FROM"));
        assertEquals(Long.toHexString(Device.GSF_ID), intruder.getIntent().getStringExtra("MY_ID"));
    }
}
