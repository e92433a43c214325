/*
 * Walks a friend through the Friends tab. A chat already in the Chats list becomes the friend's
 * chat, and the row shows the friend's name and last message. A click opens the chat, and the
 * row's menu removes the friend. Records are seeded with Device.write in the shape the app reads,
 * User's static counters are checked after each step, and Device.read confirms what was written or
 * deleted. The test ends with a friend that has no Reference and a child that has no MetaData/Me.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sytarix.tuktuk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FriendsListTest {

    @Test
    public void aFriendShowsTakesTheChatFromTheChatsListOpensItAndCanBeRemoved() throws Exception {
        Home home = Device.home();
        Device.write("Users/friend-uid/Name", "Robin");
        Device.write("Users/friend-uid/GeneralId", "friendgsf");
        // The friend's side lists this user too, with Partner set, so removal has an entry there
        // to clear.
        Device.write("Users/friend-uid/Friends/" + User.UserId + "/MetaData/Partner", "Here");
        Map<String, Object> message = new HashMap<>();
        message.put("From", "friendgsf");
        message.put("Message", "see you");
        message.put("Type", "Text");
        message.put("TimeStamp", System.currentTimeMillis());
        message.put("Extra", "Default");
        message.put("Meta", "IWasWaiting");
        Device.write("Chats/chat-5/Messages/-m1", message);
        Map<String, Object> metaData = new HashMap<>();
        metaData.put("Me", "Here");
        metaData.put("Partner", "Here");
        metaData.put("ChatId", "chat-5");
        metaData.put("Created", System.currentTimeMillis());
        metaData.put("Reference", "IWasWaiting");
        // The Chats entry adds PartnerId, and the Friends entry written later is the plain copy.
        Map<String, Object> chatMetaData = new HashMap<>(metaData);
        chatMetaData.put("PartnerId", "friend-uid");
        Device.write("Users/" + User.UserId + "/Chats/chat-5/MetaData", chatMetaData);
        Device.run(300);
        // Until a friend entry names it, chat-5 counts as one chat.
        assertEquals(1, User.Chats);
        // A Friends entry with the same ChatId is what should move chat-5 out of the Chats list.
        Device.write("Users/" + User.UserId + "/Friends/friend-uid/MetaData", metaData);
        ((ViewPager) home.findViewById(R.id.FSC_VP)).setCurrentItem(1);
        // The pager's second page is where the friends list is then found.
        Device.run(1000);

        assertEquals(1, User.Friends);
        // Both the Chats entry and the chat count are gone once the chat belongs to a friend.
        assertNull(Device.read("Users/" + User.UserId + "/Chats/chat-5"));
        assertEquals(0, User.Chats);
        // Device.row lays the list out at 480 by 4000 pixels, so row 0 has a view holder.
        View row = Device.row((RecyclerView) home.findViewById(R.id.FF_RECYCLER_VIEW), 0);
        assertEquals("Robin", ((TextView) row.findViewById(R.id.LFSC_NAME)).getText().toString());
        assertEquals("see you", ((TextView) row.findViewById(R.id.LFSC_MESSAGE)).getText().toString());

        row.findViewById(R.id.LFSC_LAYOUT).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        // The chat opens by its id, with where it came from and the friend's uid as extras.
        assertEquals("chat-5", chat.getStringExtra("CHAT_ID"));
        assertEquals("FRIENDS", chat.getStringExtra("CAME_FROM"));
        assertEquals("friend-uid", chat.getStringExtra("PARTNER"));

        row.findViewById(R.id.LFSC_OPTION_MENU).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the remove item, as a tap on it would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.FM_REMOVE_FRIEND));
        Device.run(300);
        assertNull(Device.read("Users/" + User.UserId + "/Friends/friend-uid"));
        assertNull(Device.read("Users/friend-uid/Friends/" + User.UserId + "/MetaData/Partner"));
        assertNull(Device.read("Chats/chat-5"));
        // Besides deleting both friend entries and the chat, removal records Close under Detection
        // for the friend's general id.
        assertEquals("Close", Device.read("Detection/Chats/chat-5/friendgsf/Value"));
        assertEquals(0, User.Friends);

        // a friend kept without a reference is removed too
        metaData.remove("Reference");
        metaData.put("ChatId", "chat-6");
        Device.write("Users/" + User.UserId + "/Friends/other-uid/MetaData", metaData);
        Device.run(300);
        assertEquals(1, User.Friends);
        Device.write("Users/" + User.UserId + "/Friends/other-uid", null);
        Device.run(300);
        assertEquals(0, User.Friends);
        // a child that is no friend (no MetaData/Me) changes
        Device.write("Users/" + User.UserId + "/Friends/stray/MetaData/ChatId", "chat-7");
        Device.run(100);
        Device.write("Users/" + User.UserId + "/Friends/stray/MetaData/Created", System.currentTimeMillis());
        Device.run(300);
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.FF_RECYCLER_VIEW)).getAdapter().getItemCount());
    }
}
