/*
 * Checks the chats list on Home, which is driven by Users/<uid>/Chats. For each entry whose
 * MetaData marks it a chat, the list reads the partner's name and the last message in
 * Chats/<chat>/Messages. It counts the entries in User.Chats, and a tap opens ChatWithStranger
 * with CAME_FROM "CHATS". Leaving deletes both database nodes and writes "Close" to the partner's
 * Detection entry. Entries removed while they are still loading, and children that are not chats,
 * must leave the count and the list at zero.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytarix.tuktuk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatsListTest {

    @Test
    public void aChatShowsWithItsPartnerAndLastMessageAndOpensTheChat() throws Exception {
        Home home = Device.home();
        // MetaData/Me marks a child as a chat; the stray child below lacks it.
        Map<String, Object> metaData = new HashMap<>();
        metaData.put("Me", "Here");
        metaData.put("Partner", "Here");
        metaData.put("Created", System.currentTimeMillis());
        metaData.put("PartnerId", "partner-uid");
        metaData.put("Reference", "IWasSearching");
        Device.write("Users/partner-uid/Name", "Kite");
        // GeneralId is the partner's GSF id; it is where the leave signal is written.
        Device.write("Users/partner-uid/GeneralId", "partnergsf");
        Map<String, Object> message = new HashMap<>();
        message.put("From", "partnergsf");
        message.put("Message", "hello there");
        message.put("Type", "Text");
        message.put("TimeStamp", System.currentTimeMillis());
        message.put("Extra", "Default");
        message.put("Meta", "IWasWaiting");
        Device.write("Chats/chat-9/Messages/-m1", message);
        // The chat entry is written last, so the partner and message it points to already exist
        // when the list reads them.
        Device.write("Users/" + User.UserId + "/Chats/chat-9/MetaData", metaData);
        Device.run(1000);

        // User.Chats counts the chats the list shows.
        assertEquals(1, User.Chats);
        RecyclerView list = home.findViewById(R.id.FC_RECYCLER_VIEW);
        android.view.View row = Device.row(list, 0);
        assertEquals("Kite", ((TextView) row.findViewById(R.id.LFSC_NAME)).getText().toString());
        assertEquals("hello there", ((TextView) row.findViewById(R.id.LFSC_MESSAGE)).getText().toString());

        row.findViewById(R.id.LFSC_LAYOUT).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatWithStranger.class.getName(), chat.getComponent().getClassName());
        assertEquals("chat-9", chat.getStringExtra("CHAT_ID"));
        assertEquals("CHATS", chat.getStringExtra("CAME_FROM"));
        assertEquals("partner-uid", chat.getStringExtra("PARTNER"));

        row.findViewById(R.id.LFSC_OPTION_MENU).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.CM_LEAVE_CHAT));
        Device.run(300);
        assertNull(Device.read("Users/" + User.UserId + "/Chats/chat-9"));
        assertNull(Device.read("Chats/chat-9"));
        // "Close" under the partner's GSF id is what ends the partner's open ChatWithStranger.
        assertEquals("Close", Device.read("Detection/Chats/chat-9/partnergsf/Value"));
        assertEquals(0, User.Chats);

        // a chat that goes while its partner and last message are still being read
        metaData.put("PartnerId", "partner-2");
        Device.write("Users/" + User.UserId + "/Chats/chat-10/MetaData", metaData);
        // Removing the entry at once means it is gone while its partner name and last message are
        // still being read.
        Device.write("Users/" + User.UserId + "/Chats/chat-10", null);
        Device.run(300);
        // a child that is no chat (no MetaData/Me) changes and goes
        Device.write("Users/" + User.UserId + "/Chats/stray/MetaData/Reference", "IWasWaiting");
        Device.run(100);
        Device.write("Users/" + User.UserId + "/Chats/stray/MetaData/Created", System.currentTimeMillis());
        Device.run(100);
        Device.write("Users/" + User.UserId + "/Chats/stray", null);
        Device.run(300);
        assertEquals(0, User.Chats);
        // Neither the half-loaded chat nor the stray child may leave a count or a row behind.
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
