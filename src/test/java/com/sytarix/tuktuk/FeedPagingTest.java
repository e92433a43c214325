/*
 * Checks that the story feed first shows the newest ten stories and, when scrolled to the top,
 * loads the older page, then replays likes and removals that came in while that page loaded.
 * Fourteen stories are written one minute apart, with an extra key that has no pen name placed
 * among them. The test reads ArrayListLiveFeed's shared lists after each step.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedPagingTest {

    /**
     * Two-digit padding keeps keys in number order as strings: key(2) is "-story02", which sorts
     * before "-story10".
     */
    static String key(int i) {
        return String.format("-story%02d", i);
    }

    @Test
    public void theOlderPageLoadsAndChangesAndRemovalsMadeMeanwhileAreReplayed() throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 14; i++) {
            Map<String, Object> story = new HashMap<>();
            story.put("Story", "story " + i);
            story.put("PenName", "Writer" + i);
            story.put("Maker", "0ther");
            // Story i is (20 - i) minutes old, so story 14 is the newest at six minutes and story
            // 1 the oldest at nineteen.
            story.put("TimeStamp", now - (20 - i) * 60000L);
            Device.write("LiveFeed/GlobalFeed/" + key(i), story);
        }
        // an older story with no pen name is skipped, and leaves no gap in the page
        Device.write("LiveFeed/GlobalFeed/" + key(2) + "a/Story", "no pen name");
        Home home = Device.home();
        LiveFeedTest.tab(home, R.id.NAV_STORIES);
        // The first page holds stories 5 to 14, oldest first.
        assertEquals(10, ArrayListLiveFeed.KeyList.size());
        assertEquals(key(5), ArrayListLiveFeed.KeyList.get(0));
        assertEquals(key(14), ArrayListLiveFeed.KeyList.get(9));

        RecyclerView feed = home.findViewById(R.id.FEED_RECYCLER_VIEW);
        feed.scrollToPosition(0);
        Device.run(200);
        // Scrolling to the top puts a null key at position 0 while the older page is fetched.
        assertNull(ArrayListLiveFeed.KeyList.get(0));

        // while the older page loads, two stories get likes and one is removed
        Device.write("LiveFeed/GlobalFeed/" + key(8) + "/Likes/a", "Y");
        Device.write("LiveFeed/GlobalFeed/" + key(12) + "/Likes/b", "Y");
        Device.write("LiveFeed/GlobalFeed/" + key(10), null);
        Device.write("LiveFeed/GlobalFeed/" + key(11), null);
        Device.run(2500);

        // Twelve entries: stories 1 to 14 less 10 and 11, and no null left. With the key after
        // story 2 skipped, story 3 sits at index 2 and story 5 at index 4.
        assertEquals(12, ArrayListLiveFeed.KeyList.size());
        assertEquals(key(1), ArrayListLiveFeed.KeyList.get(0));
        assertEquals(key(3), ArrayListLiveFeed.KeyList.get(2));
        assertEquals(key(5), ArrayListLiveFeed.KeyList.get(4));
        assertFalse(ArrayListLiveFeed.KeyList.contains(key(10)));
        assertFalse(ArrayListLiveFeed.KeyList.contains(key(11)));
        // Neither story had likes before, so one like reads as "1"; LikesList is indexed in step
        // with KeyList.
        assertEquals("1", ArrayListLiveFeed.LikesList.get(ArrayListLiveFeed.KeyList.indexOf(key(8))));
        assertEquals("1", ArrayListLiveFeed.LikesList.get(ArrayListLiveFeed.KeyList.indexOf(key(12))));
    }
}
