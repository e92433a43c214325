/*
 * Exercises ChatWithStranger from the waiting side of a match. openChat starts the screen with the
 * extras that the stranger search passes; other tests reuse it. The test then plays the partner by
 * writing to the database. It joins by writing its uid, sends a message and asks for friendship,
 * and checks what the screen writes back at each step. Ending the chat from the menu, or a "Close"
 * written under Detection/Chats/<chat>/<this device's GSF>, finishes the screen.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.sytarix.tuktuk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatWithStrangerTest {
    /**
     * This device's GSF id in hex, passed as USER_ID; Detection entries are keyed by it.
     */
    private static final String MY_GSF = Long.toHexString(Device.GSF_ID);

    /**
     * Opens the chat as the waiting side, coming from the stranger search, with "0therdevice" as
     * the stranger; PARTNER stays "default" until the partner's uid is read.
     */
    static ChatWithStranger openChat(Home home, String chatId) {
        return Device.bringUp(ChatWithStranger.class, new Intent(home, ChatWithStranger.class)
                .putExtra("CHAT_ID", chatId).putExtra("USER_ID", MY_GSF).putExtra("STRANGER_ID", "0therdevice")
                .putExtra("What_You_Were_Doing", "IWasWaiting").putExtra("CAME_FROM", "LOOKING_FOR_STRANGER")
                .putExtra("PARTNER", "default"));
    }

    @Test
    public void handshakeMessagesFriendshipAndEndChat() throws Exception {
        Home home = Device.home();
        ChatWithStranger chat = openChat(home, "chat-77");
        Device.run(500);
        // On opening, the screen records this user's uid under its own role, IWasWaiting.
        assertEquals(User.UserId, Device.read("Chats/chat-77/MetaData/IWasWaitingUserId"));

        // the other device joins and writes to the chat as ChatWithStranger does
        Device.write("Chats/chat-77/MetaData/IWasSearchingUserId", "partner-uid");
        Device.run(300);
        // Once the partner's uid is known, the screen writes this user's uid as PartnerId into the
        // partner's own chat entry.
        assertEquals(User.UserId, Device.read("Users/partner-uid/Chats/chat-77/MetaData/PartnerId"));
        Map<String, Object> message = new HashMap<>();
        message.put("From", "0therdevice");
        message.put("Message", "hey");
        message.put("Type", "Text");
        message.put("Extra", "Default");
        message.put("Meta", "IWasSearching");
        message.put("TimeStamp", System.currentTimeMillis());
        Device.write("Chats/chat-77/Messages/-p1", message);
        Device.run(300);
        assertEquals(1, ((RecyclerView) chat.findViewById(R.id.CWS_RECYCLER_VIEW)).getAdapter().getItemCount());

        // A request keyed by this user's uid is one the partner sent, so the accept dialog appears
        // here.
        Device.write("Chats/chat-77/FriendRequests/" + User.UserId + "/Requested", "true");
        Device.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.DFR_ACCEPT).performClick();
        Device.run(300);
        // Accepting writes the friendship both ways, each side keyed by the other's uid and
        // pointing at this chat.
        assertEquals("chat-77", Device.read("Users/" + User.UserId + "/Friends/partner-uid/MetaData/ChatId"));
        assertEquals("chat-77", Device.read("Users/partner-uid/Friends/" + User.UserId + "/MetaData/ChatId"));
        assertEquals("accepted", Device.read("Chats/chat-77/FriendRequests/" + User.UserId + "/Requested"));

        chat.findViewById(R.id.CWS_OPTION_MENU).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.CWS_OM_EndChat));
        ShadowDialog.getLatestDialog().findViewById(R.id.EC_CONFIRM).performClick();
        Device.run(300);
        assertNull(Device.read("Users/" + User.UserId + "/Chats/chat-77"));
        // Ending removes this user's chat entry and clears the Partner field in the partner's
        // entry.
        assertNull(Device.read("Users/partner-uid/Chats/chat-77/MetaData/Partner"));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void thePartnersCloseEndsThisScreen() throws Exception {
        Home home = Device.home();
        ChatWithStranger chat = openChat(home, "chat-88");
        Device.run(500);
        // The partner closes by writing "Close" under this device's GSF id, which is why MY_GSF is
        // used here.
        Device.write("Detection/Chats/chat-88/" + MY_GSF + "/Value", "Close");
        Device.run(300);
        assertTrue(chat.isFinishing());
    }
}
