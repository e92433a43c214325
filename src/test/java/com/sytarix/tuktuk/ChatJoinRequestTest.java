/*
 * Covers the owner's side of a live chat. The option menu switches the chat's MetaData/Safe flag
 * from "true" to "false". A join request written under Participant/Default, in the shape an
 * Intruder would write it, then makes the screen show a dialog with the request's message.
 * Allowing the request moves the requester under LiveChatParticipants.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatJoinRequestTest {

    @Test
    public void theLiveChatToggleOpensTheChatAndAThirdPersonsRequestIsAllowed() throws Exception {
        Home home = Device.home();
        // Safe starts as "true", so the menu should offer to enable live chats.
        Device.write("Chats/chat-77/MetaData/Safe", "true");
        ChatWithStranger chat = ChatWithStrangerTest.openChat(home, "chat-77");
        Device.run(500);

        chat.findViewById(R.id.CWS_OPTION_MENU).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 is the live-chat toggle, and its title reflects the current Safe value.
        assertEquals("Enable Live Chats", menu.getMenu().getItem(1).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.CWS_OM_Live_Chats));
        Device.run(300);
        assertEquals("false", Device.read("Chats/chat-77/MetaData/Safe"));

        // a third person asks to join, as Intruder writes it
        Map<String, Object> request = new HashMap<>();
        request.put("UserId", "third-uid");
        request.put("Message", "Let me in");
        request.put("IWasWaiting", "requested");
        request.put("IWasSearching", "requested");
        Device.write("Chats/chat-77/Participant/Default", request);
        Device.run(300);
        assertEquals("Let me in", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.R_MESSAGE)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.R_ALLOW).performClick();
        Device.run(300);
        // Allowing copies the requester under LiveChatParticipants, keyed by its UserId, with its
        // state set to "okay".
        assertEquals("okay", Device.read("Chats/chat-77/LiveChatParticipants/Data/third-uid/IWasWaiting"));
        // The Default request slot is cleared, so a later request can use it.
        assertEquals(null, Device.read("Chats/chat-77/Participant/Default/IWasWaiting"));
    }
}
