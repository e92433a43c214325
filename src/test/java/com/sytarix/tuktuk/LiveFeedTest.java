/*
 * Writes a story from the Stories tab using words picked on the topic screen, posts it, then likes
 * and reports it from the feed. Finally it shows a chat request written on that story in the
 * Requests tab. The static lists in ArrayListLiveFeed hold the loaded feed index by index, and the
 * "LAST POST" preferences keep the id of the post just made.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sytarix.tuktuk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LiveFeedTest {
    /**
     * In the feed's Likes and Reports maps, the user is keyed by the hex form of Device.GSF_ID.
     */
    private static final String MY_GSF = Long.toHexString(Device.GSF_ID);

    /**
     * Switches Home's bottom navigation to the given item and runs for 500 ms. Other tests use
     * this helper too.
     */
    static void tab(Home home, int item) {
        ((BottomNavigationView) home.findViewById(R.id.Home_BOTTOM_NAVIGATION)).setSelectedItemId(item);
        Device.run(500);
    }

    @Test
    public void aStoryWrittenWithPickedWordsShowsAndTakesALike() throws Exception {
        Home home = Device.home();
        tab(home, R.id.NAV_STORIES);
        home.findViewById(R.id.FEED_FLOATING_BUTTON).performClick();
        Activity writeStory = Device.follow(home);
        assertTrue(writeStory instanceof WriteStory);

        writeStory.findViewById(R.id.WS_CHOOSE_WORDS).performClick();
        Activity createTopic = Device.follow(writeStory);
        ((EditText) createTopic.findViewById(R.id.CT_SEARCH)).setText("Musi");
        Device.run(200);
        RecyclerView words = createTopic.findViewById(R.id.CT_RECYCLER_VIEW);
        // The first word row offers the word in lower case and capitalised, and each pick is
        // appended after a space. Clear removes the last pick, so the content goes "music", then
        // "music Music", then back to "music".
        Device.row(words, 0).findViewById(R.id.LFSW_WORD_SMALL).performClick();
        assertEquals("music", ((TextView) createTopic.findViewById(R.id.CT_CONTENT)).getText().toString());
        Device.row(words, 0).findViewById(R.id.LFSW_WORD_CAMEL).performClick();
        assertEquals("music Music", ((TextView) createTopic.findViewById(R.id.CT_CONTENT)).getText().toString());
        createTopic.findViewById(R.id.CT_CLEAR).performClick();
        assertEquals("music", ((TextView) createTopic.findViewById(R.id.CT_CONTENT)).getText().toString());
        createTopic.findViewById(R.id.CT_DONE).performClick();

        writeStory.findViewById(R.id.WS_POST).performClick();
        Device.run(2500);
        // The lists run in parallel, so index 0 is this post's key, its story text and its pen
        // name.
        assertEquals(1, ArrayListLiveFeed.KeyList.size());
        assertEquals("music", ArrayListLiveFeed.StoryList.get(0));
        assertEquals(User.Nickname, ArrayListLiveFeed.PenNameList.get(0));
        String post = ArrayListLiveFeed.KeyList.get(0);
        assertEquals(post, home.getSharedPreferences("LAST POST", 0).getString("POST ID", null));

        RecyclerView feed = home.findViewById(R.id.FEED_RECYCLER_VIEW);
        // Like and Report act on the last row of the adapter, and each writes "Y" under the post,
        // keyed by the user's id.
        Device.row(feed, feed.getAdapter().getItemCount() - 1).findViewById(R.id.LFSS_LIKE).performClick();
        Device.run(300);
        assertEquals("Y", Device.read("LiveFeed/GlobalFeed/" + post + "/Likes/" + MY_GSF));
        Device.row(feed, feed.getAdapter().getItemCount() - 1).findViewById(R.id.LFSS_REPORT).performClick();
        Device.run(300);
        assertEquals("Y", Device.read("LiveFeed/GlobalFeed/" + post + "/Reports/" + MY_GSF));

        // another device sends a chat request on it, as its feed writes one
        Map<String, Object> request = new HashMap<>();
        request.put("Message", "Loved your story");
        request.put("ChatId", "chat-1");
        request.put("TimeStamp", System.currentTimeMillis());
        request.put("StrangerId", "0ther");
        request.put("Status", "false");
        Device.write("LiveFeed/GlobalFeed/" + post + "/ChatRequest", request);
        tab(home, R.id.NAV_REQUESTS);
        // The Requests tab must show the message of the request written on the post.
        assertEquals("Loved your story", ((TextView) home.findViewById(R.id.CR_NCRR_MESSAGE)).getText().toString());
    }
}
