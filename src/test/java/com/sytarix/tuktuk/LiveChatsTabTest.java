/*
 * Fills the Live Chats tab with two chats listed under the user's LiveChats, each holding one
 * message from another device. It then checks row order, reopening a chat, leaving one, and how
 * the list reacts to chats added or removed while the tab is open. Clicking a row starts Intruder
 * with "LIVE_CHATS" as its origin. The Leave Chat menu item removes the user's entry and marks the
 * user "left" in the chat's participant data.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sytarix.tuktuk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LiveChatsTabTest {

    /**
     * Writes one text message from another device into a chat. The key is "-m" plus the time, so
     * messages written at different times get different keys, and TimeStamp holds the same value.
     */
    private static void message(String chat, String text, long time) {
        Map<String, Object> message = new HashMap<>();
        message.put("From", "0therdevice");
        message.put("Message", text);
        message.put("Type", "Text");
        message.put("Extra", "Default");
        message.put("Meta", "IWasWaiting");
        message.put("TimeStamp", time);
        Device.write("Chats/" + chat + "/Messages/-m" + time, message);
    }

    @Test
    public void theTabListsLiveChatsNewestFirstReopensOneAndLeavesOne() throws Exception {
        // Times are relative to now: newer-chat was created 30000 ms ago and its message is 1000
        // ms old, while older-chat's are 60000 ms and 5000 ms. newer-chat is therefore the newest
        // by either measure and must be row 0.
        long now = System.currentTimeMillis();
        Home home = Device.home();
        message("older-chat", "good night", now - 5000);
        message("newer-chat", "good morning", now - 1000);
        Device.write("Users/" + User.UserId + "/LiveChats/older-chat/MetaData/Created", now - 60000);
        Device.write("Users/" + User.UserId + "/LiveChats/newer-chat/MetaData/Created", now - 30000);
        ((BottomNavigationView) home.findViewById(R.id.Home_BOTTOM_NAVIGATION)).setSelectedItemId(R.id.NAV_LIVE_CHATS);
        Device.run(800);

        RecyclerView list = home.findViewById(R.id.FTTS_RECYCLER_VIEW);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = Device.row(list, 0);
        assertEquals("good morning", ((TextView) first.findViewById(R.id.LFSLC_MESSAGE)).getText().toString());
        // The new-messages marker is visible on this row, whose last message came from another
        // device.
        assertEquals(View.VISIBLE, first.findViewById(R.id.LFSLC_NEW_MESSAGES).getVisibility());

        first.findViewById(R.id.LFSLC_LAYOUT).performClick();
        // The row click starts an activity, and its intent is taken from the application's queue
        // of started activities.
        Intent reopen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intruder.class.getName(), reopen.getComponent().getClassName());
        assertEquals("newer-chat", reopen.getStringExtra("CHAT_ID"));
        assertEquals("LIVE_CHATS", reopen.getStringExtra("CAME_FROM"));

        first.findViewById(R.id.LFSLC_OPTION_MENU).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the Leave Chat item instead of
        // clicking through the menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.LCM_LEAVE_CHAT));
        Device.run(300);
        assertNull(Device.read("Users/" + User.UserId + "/LiveChats/newer-chat"));
        assertEquals("left", Device.read("Chats/newer-chat/LiveChatParticipants/Data/" + User.UserId + "/IWasWaiting"));
        // The adapter drops the left chat without the tab being reopened.
        assertEquals(1, list.getAdapter().getItemCount());

        // a chat joined: its row shows no message until its last message is read
        message("new-chat", "hi all", now);
        Device.write("Users/" + User.UserId + "/LiveChats/new-chat/MetaData/Created", now);
        // Runs main-looper tasks one at a time and stops as soon as a second row exists, so the
        // check below sees the new row before any later task runs.
        while (list.getAdapter().getItemCount() < 2) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // new-chat has the newest time, so it is row 0.
        assertEquals("", ((TextView) Device.row(list, 0).findViewById(R.id.LFSLC_MESSAGE)).getText().toString());
        Device.run(300);
        assertEquals("hi all", ((TextView) Device.row(list, 0).findViewById(R.id.LFSLC_MESSAGE)).getText().toString());

        // a chat that goes before its last message is read
        Device.write("Users/" + User.UserId + "/LiveChats/brief-chat/MetaData/Created", now);
        Device.write("Users/" + User.UserId + "/LiveChats/brief-chat", null);
        Device.run(300);
        // The count staying at 2 shows that the chat that vanished leaves no row behind.
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
