/*
 * Checks the robot that posts stories from the database. When its period is due, it copies a
 * stored post into the global feed under the pen name "TukTuk" and moves LastPost forward. Two
 * runs started together must make only one post.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sytarix.tuktuk.network.NetworkStateUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RobotTest {

    @Test
    public void theRobotPostsItsStoryWhenItsPeriodIsDue() throws Exception {
        // These are the robot's settings. With LastPost at 1000 ms after the epoch, a Period of 30
        // is long past by the time Home starts.
        Device.write("TukTuk/Robot/MetaData/SupportedVersion", "1");
        Device.write("TukTuk/Robot/MetaData/LastPost", 1000L);
        Device.write("TukTuk/Robot/MetaData/Period", "30");
        Device.write("TukTuk/Robot/MetaData/FetchData", "0");
        Device.write("TukTuk/Robot/Data/Post/p0/Content", "Say hello to a stranger today");
        // The network state is set to 1, the value read as connected in the network test, before
        // Home starts.
        NetworkStateUtility.networkState = 1;
        Home home = Device.home();

        @SuppressWarnings("unchecked")
        Map<String, Object> feed = (Map<String, Object>) Device.read("LiveFeed/GlobalFeed");
        assertEquals(1, feed.size());
        assertTrue(feed.values().iterator().next().toString().contains("Story=Say hello to a stranger today"));
        // A post moves LastPost beyond its old value of 1000.
        assertTrue((Long) Device.read("TukTuk/Robot/MetaData/LastPost") > 1000L);

        LiveFeedTest.tab(home, R.id.NAV_STORIES);
        Device.run(2000);
        assertEquals("TukTuk", ArrayListLiveFeed.PenNameList.get(0));
    }

    @Test
    public void twoClientsWhosePeriodIsDueAtOnceMakeOnePost() throws Exception {
        Device.write("TukTuk/Robot/MetaData/SupportedVersion", "1");
        // LastPost is set to now so that Home's own start makes no post. It is then reset to 1000
        // so that both direct calls below find the period due.
        Device.write("TukTuk/Robot/MetaData/LastPost", System.currentTimeMillis());
        Device.write("TukTuk/Robot/MetaData/Period", "30");
        Device.write("TukTuk/Robot/MetaData/FetchData", "0");
        Device.write("TukTuk/Robot/Data/Post/p0/Content", "Say hello to a stranger today");
        NetworkStateUtility.networkState = 1;
        Home home = Device.home();
        Device.write("TukTuk/Robot/MetaData/LastPost", 1000L);

        // Both calls run before any time passes, and the feed must still end with exactly one
        // post.
        TukTukRobot.fireUpRobot(home);
        TukTukRobot.fireUpRobot(home);
        Device.run(500);
        assertEquals(1, ((Map<?, ?>) Device.read("LiveFeed/GlobalFeed")).size());
    }
}
