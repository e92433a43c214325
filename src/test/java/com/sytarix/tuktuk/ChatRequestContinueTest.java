/*
 * Follows a chat request from the requester's side once the owner has accepted. The request is
 * sent through the story row's dialog, and the owner's acceptance is written to the database as
 * ChatRequestChat would write it. The requests tab then offers "Continue chat" with the last
 * message, and tapping it opens ChatRequestChat as IWasSearching. A message sent there is tagged
 * with that role and becomes the chat's LastMessage.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
public class ChatRequestContinueTest {

    @Test
    public void onceTheOwnerAcceptsTheRequesterContinuesTheChat() throws Exception {
        Map<String, Object> story = new HashMap<>();
        story.put("Story", "rain today");
        story.put("PenName", "Cloudy");
        story.put("Maker", "0ther");
        story.put("TimeStamp", System.currentTimeMillis());
        Device.write("LiveFeed/GlobalFeed/-Story1", story);
        Home home = Device.home();
        LiveFeedTest.tab(home, R.id.NAV_STORIES);
        RecyclerView feed = home.findViewById(R.id.FEED_RECYCLER_VIEW);
        // The story written above is expected as the last row of the feed.
        Device.row(feed, feed.getAdapter().getItemCount() - 1).findViewById(R.id.LFSS_CHAT_REQUEST).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.E_MESSAGE)).setText("Hi from the rain");
        ShadowDialog.getLatestDialog().findViewById(R.id.E_SEND_REQUEST).performClick();
        Device.run(300);
        // The chat id is generated when the request is sent, so it is read back rather than
        // assumed.
        String chatId = (String) Device.read("LiveFeed/GlobalFeed/-Story1/ChatRequest/ChatId");

        // the owner's first reply accepts, as ChatRequestChat writes it
        Device.write("RequestedChats/" + chatId + "/MetaData/Created", System.currentTimeMillis());
        Device.write("RequestedChats/" + chatId + "/MetaData/LastMessage", "Sure, hello!");
        Device.write("RequestedChats/" + chatId + "/MetaData/Status", "true");
        Device.write("LiveFeed/GlobalFeed/-Story1/ChatRequest", null);
        LiveFeedTest.tab(home, R.id.NAV_REQUESTS);
        Device.run(300);
        // Once Status is "true", the sent-request card switches from pending to "Continue chat".
        assertEquals("Continue chat", ((TextView) home.findViewById(R.id.CRS_TITLE)).getText().toString());
        assertEquals("Sure, hello!", ((TextView) home.findViewById(R.id.CRS_LAST_MESSAGE)).getText().toString());

        home.findViewById(R.id.CR_CHAT_REQUEST_SENT_LAYOUT).performClick();
        Activity chat = Device.follow(home);
        assertTrue(chat instanceof ChatRequestChat);
        assertEquals("IWasSearching", chat.getIntent().getStringExtra("What_You_Were_Doing"));
        Device.run(300);
        ((EditText) chat.findViewById(R.id.CRC_EDIT_TEXT)).setText("Glad you replied");
        Device.run(100);
        chat.findViewById(R.id.CRC_SEND_OR_MICROPHONE).performClick();
        Device.run(300);
        // Messages from the requester carry Meta "IWasSearching", the role it was opened with.
        assertTrue(String.valueOf(Device.read("RequestedChats/" + chatId + "/Messages")).contains("Meta=IWasSearching"));
        assertEquals("Glad you replied", Device.read("RequestedChats/" + chatId + "/MetaData/LastMessage"));
    }
}
