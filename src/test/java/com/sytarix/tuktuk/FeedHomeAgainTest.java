/*
 * Checks that a Home brought up a second time, after the first one finished, is the only one whose
 * story feed hears of a story written later. A story is seeded before Device.home starts the app,
 * a counting observer is put on each Home's feed adapter through watch, and the first Home is
 * finished and given time to close before the second is brought up.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedHomeAgainTest {

    @Test
    public void aStoryPostedAfterHomeIsMadeAgainReachesOnlyTheNewFeed() throws Exception {
        Device.write("LiveFeed/GlobalFeed/-first/PenName", "Writer1");
        Device.write("LiveFeed/GlobalFeed/-first/Story", "first story");
        Device.write("LiveFeed/GlobalFeed/-first/TimeStamp", 1000L);
        Home home = Device.home();
        LiveFeedTest.tab(home, R.id.NAV_STORIES);
        Device.run(2000);
        // Slot 0 counts change notices on the first Home's feed adapter, slot 1 those on the
        // second Home's.
        final int[] told = {0, 0};
        watch(home, told, 0);
        home.finish();
        // Running lets Device pause, stop and destroy the finishing Home before the new one
        // starts.
        Device.run(100);
        home = Device.bringUp(Home.class, new Intent(home, Home.class));
        LiveFeedTest.tab(home, R.id.NAV_STORIES);
        watch(home, told, 1);

        Map<String, Object> story = new HashMap<>();
        story.put("PenName", "Writer2");
        story.put("Story", "second story");
        story.put("TimeStamp", 2000L);
        Device.write("LiveFeed/GlobalFeed/-second", story);
        Device.run(500);
        // Two keys, the seeded story and the new one, so the new story was added once and not once
        // per Home.
        assertEquals(2, ArrayListLiveFeed.KeyList.size());
        // the feed on the screen is told of the story, the one of the Home that ended is not
        assertEquals(0, told[0]);
        assertTrue(told[1] > 0);
    }

    /**
     * Bumps told[which] on each onChanged of that Home's feed adapter; the array lets the
     * anonymous observer change a count the test reads.
     */
    private static void watch(Home home, final int[] told, final int which) {
        ((RecyclerView) home.findViewById(R.id.FEED_RECYCLER_VIEW)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[which]++;
            }
        });
    }
}
