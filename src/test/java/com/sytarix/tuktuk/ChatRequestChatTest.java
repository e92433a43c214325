/*
 * Follows a chat request from the story owner's side. The owner sees a pending request stored
 * under the story's ChatRequest and starts ChatRequestChat as IWasWaiting. Only the first reply
 * accepts the request: it sets RequestedChats/<id>/MetaData/Status to "true", removes the request
 * from the story and records the chat in the "LAST POST" preferences. Closing deletes the whole
 * chat, resets OnGoingChatId to "DEFAULT" and finishes the screen.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatRequestChatTest {

    /**
     * A pending request, with Status "false", for chat "rc-1" from sender "0ther";
     * ChatRequestRejectTest reuses it.
     */
    static Map<String, Object> request(String message) {
        Map<String, Object> request = new HashMap<>();
        request.put("Message", message);
        request.put("ChatId", "rc-1");
        request.put("TimeStamp", System.currentTimeMillis());
        request.put("StrangerId", "0ther");
        request.put("Status", "false");
        return request;
    }

    /**
     * Typing first lets the send control react to the text before it is clicked.
     */
    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.CRC_EDIT_TEXT)).setText(text);
        Device.run(100);
        chat.findViewById(R.id.CRC_SEND_OR_MICROPHONE).performClick();
        Device.run(300);
    }

    @Test
    public void theOwnersReplyAcceptsThenMessagesGoBothWaysAndCloseEndsTheChat() throws Exception {
        SharedPreferences lastPost = RuntimeEnvironment.getApplication().getSharedPreferences("LAST POST", 0);
        // POST ID names the story this device owns, so its ChatRequest shows on the requests tab.
        lastPost.edit().putString("POST ID", "-post1").commit();
        Device.write("LiveFeed/GlobalFeed/-post1/ChatRequest", request("Hi, may we talk?"));
        Home home = Device.home();
        // as on a first run, the user id is not stored yet when the tab opens
        SharedPreferences ids = RuntimeEnvironment.getApplication().getSharedPreferences("D3rdS_User_Id", 0);
        // Clearing the stored ids shows that starting the chat still passes the id that ends up
        // stored, rather than a stale one.
        ids.edit().clear().commit();
        LiveFeedTest.tab(home, R.id.NAV_REQUESTS);
        home.findViewById(R.id.CR_NCRR_START_CHAT_BUTTON).performClick();
        Activity chat = Device.follow(home);
        assertTrue(chat instanceof ChatRequestChat);
        assertEquals("IWasWaiting", chat.getIntent().getStringExtra("What_You_Were_Doing"));
        // The extra must equal whatever id is stored by the time the chat starts.
        assertEquals(ids.getString("UserId", null), chat.getIntent().getStringExtra("USER_ID"));
        Device.run(500);

        send(chat, "Sure, hello!");
        // The owner's first reply is the acceptance: the status flips, the story's request goes
        // and the chat becomes the ongoing one.
        assertEquals("true", Device.read("RequestedChats/rc-1/MetaData/Status"));
        assertNull(Device.read("LiveFeed/GlobalFeed/-post1/ChatRequest"));
        assertEquals("rc-1", lastPost.getString("OnGoingChatId", null));
        assertTrue(String.valueOf(Device.read("RequestedChats/rc-1/Messages")).contains("Message=Sure, hello!"));

        // the requester answers
        Map<String, Object> message = new HashMap<>();
        message.put("From", "0ther");
        message.put("Message", "Great");
        message.put("Type", "Text");
        message.put("Extra", "Default");
        message.put("Meta", "IWasSearching");
        message.put("TimeStamp", System.currentTimeMillis());
        Device.write("RequestedChats/rc-1/Messages/-zz", message);
        Device.run(300);
        // The owner's reply and the requester's message make two rows.
        assertEquals(2, ((RecyclerView) chat.findViewById(R.id.CRC_RECYCLER_VIEW)).getAdapter().getItemCount());

        // a later text is no second acceptance: a new request on the story stays
        Device.write("LiveFeed/GlobalFeed/-post1/ChatRequest", request("Me too?"));
        send(chat, "How are you?");
        assertNotNull(Device.read("LiveFeed/GlobalFeed/-post1/ChatRequest"));

        chat.findViewById(R.id.CRC_CLOSE_BUTTON).performClick();
        Device.run(300);
        assertNull(Device.read("RequestedChats/rc-1"));
        // Closing writes "DEFAULT" back rather than removing the key.
        assertEquals("DEFAULT", lastPost.getString("OnGoingChatId", null));
        assertTrue(chat.isFinishing());
    }
}
