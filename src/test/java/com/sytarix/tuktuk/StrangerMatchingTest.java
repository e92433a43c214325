/*
 * Drives the waiting side of stranger matching on one device. Home's button opens
 * LookingForAStranger, which must leave an unclaimed entry under Strangers/Waiting for this
 * device. The test then writes another device's claim into that entry and expects ChatWithStranger
 * to start with the claimed chat id and the entry to be removed. It finishes by opening that chat
 * and sending a text, which must appear under the chat's Messages.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StrangerMatchingTest {
    /**
     * Waiting entries are keyed by the device id in hexadecimal, so the test builds the same key
     * to read and write them.
     */
    private static final String MY_GSF = Long.toHexString(Device.GSF_ID);

    @Test
    public void aWaitingDeviceClaimedByAnotherOpensTheChat() throws Exception {
        Home home = Device.home();
        home.findViewById(R.id.Meet_New_Stranger).performClick();
        Activity looking = Device.follow(home);
        assertTrue(looking instanceof LookingForAStranger);
        Device.run(1500);
        assertEquals("Default", Device.read("Strangers/Waiting/" + MY_GSF + "/FindMe"));

        // the other device claims this one
        Device.write("Strangers/Waiting/" + MY_GSF + "/StrangerId", "0therdevice");
        Device.write("Strangers/Waiting/" + MY_GSF + "/FindMe", "chat-77");
        Device.run(500);
        Intent chat = shadowOf(looking).getNextStartedActivity();
        assertEquals(ChatWithStranger.class.getName(), chat.getComponent().getClassName());
        assertEquals("chat-77", chat.getStringExtra("CHAT_ID"));
        assertEquals("IWasWaiting", chat.getStringExtra("What_You_Were_Doing"));
        // The waiter's entry must be gone once its chat has started.
        assertEquals(null, Device.read("Strangers/Waiting/" + MY_GSF));

        // the chat opens and a text message reaches the database
        Activity chatScreen = org.robolectric.Robolectric.buildActivity(ChatWithStranger.class, chat).setup().get();
        Device.run(500);
        ((android.widget.EditText) chatScreen.findViewById(R.id.CWS_EDIT_TEXT)).setText("hi stranger");
        // The run lets the screen react to the typed text before the click. VoiceNoteTest uses
        // this same button as the microphone, so here it must act as send.
        Device.run(200);
        chatScreen.findViewById(R.id.CWS_SEND_OR_MICROPHONE).performClick();
        Device.run(500);
        assertTrue(String.valueOf(Device.read("Chats/chat-77/Messages")).contains("Message=hi stranger"));
    }
}
