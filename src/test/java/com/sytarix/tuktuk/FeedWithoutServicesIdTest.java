/*
 * Checks that once the Google services id provider is gone, the feed marks every story not liked
 * while still counting likes. It covers a like replayed after the older page loads and a like that
 * comes in afterwards. Eleven stories each start with one like, so the first page shows ten and
 * scrolling to the top brings in the eleventh.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gsf.GservicesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class FeedWithoutServicesIdTest {

    @Test
    public void aDeviceWithoutAServicesIdReadsEveryStoryAsNotLiked() throws Exception {
        for (int i = 1; i <= 11; i++) {
            Device.write("LiveFeed/GlobalFeed/" + FeedPagingTest.key(i) + "/PenName", "Writer" + i);
            Device.write("LiveFeed/GlobalFeed/" + FeedPagingTest.key(i) + "/TimeStamp", 1000L + i);
            Device.write("LiveFeed/GlobalFeed/" + FeedPagingTest.key(i) + "/Likes/a", "Y");
        }
        Home home = Device.home();
        // Unregistering the provider after Home is up means only the feed's later reads go without
        // a services id.
        ShadowContentResolver.registerProviderInternal(GservicesProvider.AUTHORITY, null);
        LiveFeedTest.tab(home, R.id.NAV_STORIES);
        // Index 9 of the first page is the newest story, story 11.
        assertEquals("false", ArrayListLiveFeed.LikedList.get(9));

        // a like while the older page loads is replayed after it, and one after that is applied at once
        ((RecyclerView) home.findViewById(R.id.FEED_RECYCLER_VIEW)).scrollToPosition(0);
        Device.run(200);
        Device.write("LiveFeed/GlobalFeed/" + FeedPagingTest.key(5) + "/Likes/b", "Y");
        Device.run(2500);
        Device.write("LiveFeed/GlobalFeed/" + FeedPagingTest.key(9) + "/Likes/b", "Y");
        Device.run(200);

        assertEquals(FeedPagingTest.key(1), ArrayListLiveFeed.KeyList.get(0));
        // With story 1 at index 0, index 4 is story 5 and index 8 is story 9; each went from one
        // like to two.
        assertEquals("2", ArrayListLiveFeed.LikesList.get(4));
        assertEquals("2", ArrayListLiveFeed.LikesList.get(8));
        assertEquals("[false, false, false, false, false, false, false, false, false, false, false]", ArrayListLiveFeed.LikedList.toString());
    }
}
