/*
 * Checks sending a chat request on another user's story and then discarding it. Sending writes
 * StrangerId, as this device's GSF id in hex, and Status "false" under the story's ChatRequest.
 * The requests tab then shows the sent message, and discarding removes the request.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatRequestTest {
    /**
     * The app is expected to write this device's GSF id in hex form as StrangerId, so the test
     * derives the same string.
     */
    private static final String MY_GSF = Long.toHexString(Device.GSF_ID);

    @Test
    public void aChatRequestOnAnothersStoryIsPendingForItsSender() throws Exception {
        Map<String, Object> story = new HashMap<>();
        story.put("Story", "rain today");
        story.put("PenName", "Cloudy");
        story.put("Maker", "0ther");
        story.put("TimeStamp", System.currentTimeMillis());
        Home home = Device.home();
        // The story is written after Home starts, so it must arrive through the feed's live
        // listener.
        Device.write("LiveFeed/GlobalFeed/-Story1", story);
        LiveFeedTest.tab(home, R.id.NAV_STORIES);

        RecyclerView feed = home.findViewById(R.id.FEED_RECYCLER_VIEW);
        Device.row(feed, feed.getAdapter().getItemCount() - 1).findViewById(R.id.LFSS_CHAT_REQUEST).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.E_MESSAGE)).setText("Hi from the rain");
        ShadowDialog.getLatestDialog().findViewById(R.id.E_SEND_REQUEST).performClick();
        Device.run(300);
        assertEquals(MY_GSF, Device.read("LiveFeed/GlobalFeed/-Story1/ChatRequest/StrangerId"));
        // "false" marks a request the owner has not answered yet.
        assertEquals("false", Device.read("LiveFeed/GlobalFeed/-Story1/ChatRequest/Status"));

        LiveFeedTest.tab(home, R.id.NAV_REQUESTS);
        // The sender's own request shows on the requests tab with its message as the last message.
        assertEquals("Hi from the rain", ((TextView) home.findViewById(R.id.CRS_LAST_MESSAGE)).getText().toString());
        home.findViewById(R.id.CRS_DISCARD_BUTTON).performClick();
        Device.run(300);
        assertEquals(null, Device.read("LiveFeed/GlobalFeed/-Story1/ChatRequest"));
    }
}
