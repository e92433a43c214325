/*
 * Checks a live chat from the side of an accepted participant. Members' messages fill the list,
 * another participant leaving is announced, and leaving through the menu deletes this user's
 * entry, marks them left and closes the screen. openAsParticipant writes the records that make
 * this user an accepted participant before bringing the screen up, and it has package access.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IntruderLeaveTest {

    /** The live chat "open-chat" opened from the Live chats tab by a participant the members accepted. */
    static Intruder openAsParticipant(Home home) {
        Device.write("Chats/open-chat/MetaData/Safe", "false");
        // Both member keys at "okay" make this user accepted; IntruderDeclinedTest writes
        // "declined" instead.
        Device.write("Chats/open-chat/LiveChatParticipants/Data/" + User.UserId + "/IWasWaiting", "okay");
        Device.write("Chats/open-chat/LiveChatParticipants/Data/" + User.UserId + "/IWasSearching", "okay");
        // This user's own LiveChats entry is the one that leaving deletes.
        Device.write("Users/" + User.UserId + "/LiveChats/open-chat/MetaData/Created", System.currentTimeMillis());
        Intruder intruder = Device.bringUp(Intruder.class, new Intent(home, Intruder.class).putExtra("CHAT_ID", "open-chat")
                .putExtra("MY_ID", Long.toHexString(Device.GSF_ID)).putExtra("CAME_FROM", "LIVE_CHATS"));
        // Half a second lets the screen read the chat before the caller acts.
        Device.run(500);
        return intruder;
    }

    @Test
    public void aParticipantReadsTheMembersMessagesAndLeaves() throws Exception {
        Home home = Device.home();
        Intruder intruder = openAsParticipant(home);

        Map<String, Object> message = new HashMap<>();
        message.put("From", "memberdevice");
        message.put("Message", "welcome");
        message.put("Type", "Text");
        message.put("Extra", "memberdevice");
        message.put("Meta", "IWasWaiting");
        message.put("TimeStamp", System.currentTimeMillis());
        Device.write("Chats/open-chat/Messages/-w1", message);
        Device.run(300);
        // One written message should give the list exactly one item.
        assertEquals(1, ((RecyclerView) intruder.findViewById(R.id.I_RECYCLER_VIEW)).getAdapter().getItemCount());

        // another participant leaves: this side is told
        Device.write("Users/other-uid/Name", "Mira");
        Device.write("Chats/open-chat/LiveChatParticipants/Data/other-uid/IWasWaiting", "okay");
        Device.write("Chats/open-chat/LiveChatParticipants/Data/other-uid/IWasSearching", "okay");
        // Running here lets the screen see Mira as okay, so the later "left" arrives as a change.
        Device.run(300);
        Device.write("Chats/open-chat/LiveChatParticipants/Data/other-uid/IWasWaiting", "left");
        Device.run(300);
        assertTrue(ShadowToast.showedToast("Mira has left the chat."));

        intruder.findViewById(R.id.I_OPTION_MENU).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.IC_OM_Leave_Chat));
        // Leaving asks for confirmation before it writes anything.
        ShadowDialog.getLatestDialog().findViewById(R.id.REC_CONFIRM).performClick();
        Device.run(300);
        assertNull(Device.read("Users/" + User.UserId + "/LiveChats/open-chat"));
        assertEquals("left", Device.read("Chats/open-chat/LiveChatParticipants/Data/" + User.UserId + "/IWasWaiting"));
        assertTrue(intruder.isFinishing());
        // This user's own leaving is not announced with a toast on their own screen.
        assertFalse(ShadowToast.showedToast(User.Nickname + " has left the chat."));
    }
}
