/*
 * Checks that metadata with a new version sets the app-wide limits, stores the version, shows a
 * link announcement and swaps the stories tab for its maintenance layout. It then checks that a
 * later metadata change still reaches a live Home, and that a finished Home starts nothing.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.sytarix.tuktuk.utilities.AppInfo;
import com.sytarix.tuktuk.utilities.StrangerFinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeMetaDataTest {

    @Test
    public void freshMetaDataSetsTheLimitsAndShowsTheAnnouncementWithItsLink() throws Exception {
        Map<String, Object> metaData = new HashMap<>();
        metaData.put("MDVersion", "2");
        // The database holds strings; the asserts expect them parsed to ints, such as "9000" to
        // 9000.
        metaData.put("MaxEverything", "7");
        metaData.put("AdTimer", "9000");
        metaData.put("StrangerFinder", "3");
        metaData.put("RemoveLiveFeed", "true");
        metaData.put("AnnouncementVersion", "1");
        metaData.put("FilterVersion", "1");
        metaData.put("LatestVersion", "5");
        Device.write("NewApps/TukTuk/MetaData", metaData);
        Map<String, Object> announcement = new HashMap<>();
        announcement.put("Content", "New stickers are here");
        announcement.put("Display", "true");
        announcement.put("Type", "Link");
        announcement.put("Url", "https://tuktuk.example/news");
        Device.write("NewApps/TukTuk/Announcement/Default", announcement);

        Home home = Device.home();
        assertEquals(7, AppInfo.MaxEverything);
        assertEquals(9000, AppInfo.AdTimer);
        assertEquals(3, StrangerFinder.loopRound);
        assertEquals("true", AppInfo.RemoveLiveFeed);
        // Storing the new version under MD_V is what lets a later start take the cached values.
        assertEquals("2", home.getSharedPreferences("App", 0).getString("MD_V", null));
        assertEquals(View.VISIBLE, home.findViewById(R.id.D3rdS_ANNOUNCEMENT).getVisibility());
        assertEquals(true, Device.visibleTexts(home.findViewById(R.id.D3rdS_ANNOUNCEMENT)).contains("New stickers are here"));

        LiveFeedTest.tab(home, R.id.NAV_STORIES);
        // RemoveLiveFeed "true" shows the maintenance layout in the stories tab and hides the
        // usual one.
        assertEquals(View.VISIBLE, home.findViewById(R.id.FEED_MAINTENANCE_LAYOUT).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.FEED_ORIGINAL_LAYOUT).getVisibility());

        // Clicking the text of a Link announcement starts an activity whose data is the
        // announcement's Url.
        home.findViewById(R.id.expandable_text).performClick();
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals("https://tuktuk.example/news", link.getDataString());

        // a later MetaData change replaces the banner, and once Home has ended it opens nothing
        Device.write("NewApps/TukTuk/MetaData/AdsVersion", "3");
        Device.run(300);
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.Ad_HOME)).getChildCount());
        home.finish();
        Device.run(100);
        // Clearing first means any started activity found afterwards came from the LatestVersion
        // change.
        shadowOf(home).clearNextStartedActivities();
        Device.write("NewApps/TukTuk/MetaData/LatestVersion", "6");
        Device.run(300);
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
