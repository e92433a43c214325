/*
 * Checks how received media rows act in the stranger chat. receive writes a message as the partner
 * ("0therdevice", the STRANGER_ID that openChat passes). An image row starts ViewImage with the
 * message as IMAGE_URL. An audio row starts ListenToVoiceMessage with the message as AUDIO_URL and
 * Extra as AUDIO_TOTAL_TIME.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageRowsTest {

    /**
     * Extra is passed through as given: "Default" for an image, or the audio length for a voice
     * message, as used below.
     */
    private static void receive(String key, String type, String message, String extra) {
        Map<String, Object> row = new HashMap<>();
        row.put("From", "0therdevice");
        row.put("Message", message);
        row.put("Type", type);
        row.put("Extra", extra);
        // Meta names the partner's role; this chat was opened as IWasWaiting, so the partner is
        // IWasSearching.
        row.put("Meta", "IWasSearching");
        row.put("TimeStamp", System.currentTimeMillis());
        Device.write("Chats/chat-77/Messages/" + key, row);
    }

    @Test
    public void receivedImageAndAudioRowsOpenTheViewerAndThePlayer() throws Exception {
        Home home = Device.home();
        ChatWithStranger chat = ChatWithStrangerTest.openChat(home, "chat-77");
        Device.run(500);
        receive("-a1", "Image", "file:///images/a1.jpg", "Default");
        receive("-a2", "Audio", "file:///voice/a2.3gp", "4500");
        Device.run(300);
        RecyclerView list = chat.findViewById(R.id.CWS_RECYCLER_VIEW);
        // Both written messages must become rows; the first is the image and the second is the
        // audio.
        assertEquals(2, list.getAdapter().getItemCount());

        View image = Device.row(list, 0);
        assertEquals(View.VISIBLE, image.findViewById(R.id.M_IMAGE_MESSAGE_RECEIVED_LAYOUT).getVisibility());
        image.findViewById(R.id.M_IMAGE_RECEIVED_IMAGE).performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(ViewImage.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the stored message text unchanged as its image address.
        assertEquals("file:///images/a1.jpg", viewer.getStringExtra("IMAGE_URL"));

        View audio = Device.row(list, 1);
        audio.findViewById(R.id.M_AUDIO_RECEIVED_PLAY_PAUSE).performClick();
        Intent player = shadowOf(chat).getNextStartedActivity();
        assertEquals(ListenToVoiceMessage.class.getName(), player.getComponent().getClassName());
        assertEquals("file:///voice/a2.3gp", player.getStringExtra("AUDIO_URL"));
        // The audio row's Extra ("4500") arrives as the player's total time, passed as a string.
        assertEquals("4500", player.getStringExtra("AUDIO_TOTAL_TIME"));
    }
}
