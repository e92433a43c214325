/*
 * Drives the random-chat search from the Live Chats tab through to the Intruder screen. A search
 * that finds only unsuitable chats starts nothing, while a chat marked not safe with both member
 * ids set is offered to the user. The test then sends a join request, has both members accept it
 * through the participant data, sends a message, and finally marks the user kicked out. At each
 * step it checks the database paths and views that step touches.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sytarix.tuktuk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {

    @Test
    public void theSearchOpensIntruderOnAnOpenChatInTheRequestFlow() throws Exception {
        Home home = Device.home();
        // A chat whose Safe flag is "true" must not be picked by the search.
        Device.write("Chats/closed-chat/MetaData/Safe", "true");
        // what an ended stranger chat leaves: its members' data is gone
        Device.write("Chats/ended-chat/MetaData/Safe", "false");
        ((BottomNavigationView) home.findViewById(R.id.Home_BOTTOM_NAVIGATION)).setSelectedItemId(R.id.NAV_LIVE_CHATS);
        Device.run(500);
        home.findViewById(R.id.FTTS_SEARCH_RANDOM_CHATS).performClick();
        Activity looking = Device.follow(home);
        Device.run(300);
        // With only the closed and ended chats present, the search screen opens but starts nothing
        // further.
        assertNull(Device.follow(looking));

        // Unlike ended-chat, open-chat has both member ids as well as Safe "false", and this is
        // the chat the search must pick.
        Device.write("Chats/open-chat/MetaData/Safe", "false");
        Device.write("Chats/open-chat/MetaData/IWasWaitingUserId", "member-a");
        Device.write("Chats/open-chat/MetaData/IWasSearchingUserId", "member-b");
        home.findViewById(R.id.FTTS_SEARCH_RANDOM_CHATS).performClick();
        looking = Device.follow(home);
        assertTrue(looking instanceof LookingForRandomChat);
        Device.run(300);

        Activity intruder = Device.follow(looking);
        assertTrue(intruder instanceof Intruder);
        // The intent carries the chat found, "LFRC" as the screen it came from, and the hex form
        // of Device.GSF_ID as the user's own id.
        assertEquals("open-chat", intruder.getIntent().getStringExtra("CHAT_ID"));
        assertEquals("LFRC", intruder.getIntent().getStringExtra("CAME_FROM"));
        assertEquals(Long.toHexString(Device.GSF_ID), intruder.getIntent().getStringExtra("MY_ID"));
        Device.run(500);

        // The request button opens a dialog, so its message field and send button are reached
        // through the latest dialog.
        intruder.findViewById(R.id.I_REQUEST).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.E_MESSAGE)).setText("Can I join?");
        ShadowDialog.getLatestDialog().findViewById(R.id.E_SEND_REQUEST).performClick();
        Device.run(300);
        // A join request is stored under Participant/Default as the user's id plus the typed
        // message.
        assertEquals(User.UserId, Device.read("Chats/open-chat/Participant/Default/UserId"));
        assertEquals("Can I join?", Device.read("Chats/open-chat/Participant/Default/Message"));

        // both members accept, as ChatWithStranger writes it
        Device.write("Chats/open-chat/LiveChatParticipants/Data/" + User.UserId + "/IWasWaiting", "okay");
        // The messaging field shows only once both accept flags are "okay". At that point the chat
        // is recorded under the user's LiveChats with a Long Created time.
        Device.write("Chats/open-chat/LiveChatParticipants/Data/" + User.UserId + "/IWasSearching", "okay");
        Device.run(500);
        assertEquals(View.VISIBLE, intruder.findViewById(R.id.I_MESSAGING_FIELD_LAYOUT).getVisibility());
        assertTrue(Device.read("Users/" + User.UserId + "/LiveChats/open-chat/MetaData/Created") instanceof Long);

        ((EditText) intruder.findViewById(R.id.I_EDIT_TEXT)).setText("hello both");
        // The run between typing and clicking lets the screen react to the typed text before the
        // button is pressed.
        Device.run(100);
        intruder.findViewById(R.id.I_SEND_OR_MICROPHONE).performClick();
        Device.run(300);
        // Messages is read back as a map and checked through its string form, so the test checks
        // only that the text is present.
        assertTrue(String.valueOf(Device.read("Chats/open-chat/Messages")).contains("Message=hello both"));

        // Setting KickedOut to "true" must show the kicked-out info text and remove the user's
        // LiveChats entry. It must not show the third-person kicked-out toast for the user's own
        // nickname.
        Device.write("Chats/open-chat/LiveChatParticipants/Data/" + User.UserId + "/KickedOut", "true");
        Device.run(300);
        assertEquals("You have been kicked out of the chat.", ((TextView) intruder.findViewById(R.id.I_LC_INFO)).getText().toString());
        assertFalse(ShadowToast.showedToast(User.Nickname + " has been kicked out from the chat."));
        assertNull(Device.read("Users/" + User.UserId + "/LiveChats/open-chat"));
    }
}
