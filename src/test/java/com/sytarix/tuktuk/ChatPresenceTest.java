/*
 * Covers the presence and friendship signals of the stranger chat. The partner's state under
 * MetaData/IWasSearching is shown in the presence label, and "Typing" is shown as "typing...".
 * Typing in the edit box writes this side's state under MetaData/IWasWaiting. A friend request is
 * keyed by the partner's uid, and an "accepted" answer in that same field brings a congratulation
 * toast.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatPresenceTest {

    @Test
    public void thePartnersPresenceShowsTypingIsSharedAndAFriendRequestIsSent() throws Exception {
        Home home = Device.home();
        ChatWithStranger chat = ChatWithStrangerTest.openChat(home, "chat-77");
        Device.run(500);
        // The partner's uid must be known before the friend request, because the request is stored
        // under it.
        Device.write("Chats/chat-77/MetaData/IWasSearchingUserId", "partner-uid");
        Device.write("Chats/chat-77/MetaData/IWasSearching", "Typing");
        Device.run(300);
        TextView presence = chat.findViewById(R.id.CWS_ONLINE_TYPING);
        assertEquals("typing...", presence.getText().toString());
        Device.write("Chats/chat-77/MetaData/IWasSearching", "Online");
        Device.run(300);
        assertEquals("Online", presence.getText().toString());

        ((EditText) chat.findViewById(R.id.CWS_EDIT_TEXT)).setText("h");
        Device.run(200);
        assertEquals("Typing", Device.read("Chats/chat-77/MetaData/IWasWaiting"));

        chat.findViewById(R.id.CWS_OPTION_MENU).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.CWS_OM_FriendRequest));
        Device.run(300);
        // The request is stored under the partner's uid, so the partner's screen can answer in the
        // same field.
        assertEquals("true", Device.read("Chats/chat-77/FriendRequests/partner-uid/Requested"));

        // the partner accepts, as its ChatWithStranger writes it
        Device.write("Chats/chat-77/FriendRequests/partner-uid/Requested", "accepted");
        Device.run(300);
        assertEquals("Congratulations you made new friend.", ShadowToast.getTextOfLatestToast());
    }
}
