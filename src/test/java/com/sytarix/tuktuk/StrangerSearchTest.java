/*
 * Checks the searching side of stranger matching. waiting() seeds another device's unclaimed entry
 * under Strangers/Waiting. A device that opens the search must then claim it by writing its own
 * hex id into StrangerId and a chat id into FindMe, and start ChatWithStranger as the searcher.
 * The second test starts two searches against one waiter. It holds the database's lock while both
 * screens come up, so both read the same waiter, and only one chat may open.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StrangerSearchTest {
    private static final String MY_GSF = Long.toHexString(Device.GSF_ID);

    /** Another device that waits, unclaimed, since this time. */
    static void waiting(long created) {
        Map<String, Object> waiting = new HashMap<>();
        waiting.put("FindMe", "Default");
        waiting.put("StrangerId", "Default");
        // Created is in epoch milliseconds. StrangerLeaveEarlyTest passes a time 120000 ms in the
        // past to seed a waiter too old to claim.
        waiting.put("Created", created);
        Device.write("Strangers/Waiting/0therdevice", waiting);
    }

    @Test
    public void aSearchingDeviceClaimsAWaitingOneAndOpensTheChat() throws Exception {
        waiting(System.currentTimeMillis());
        Home home = Device.home();
        home.findViewById(R.id.Meet_New_Stranger).performClick();
        Activity looking = Device.follow(home);
        Device.run(2000);

        Intent chat = shadowOf(looking).getNextStartedActivity();
        assertEquals(ChatWithStranger.class.getName(), chat.getComponent().getClassName());
        assertEquals("IWasSearching", chat.getStringExtra("What_You_Were_Doing"));
        assertEquals("0therdevice", chat.getStringExtra("STRANGER_ID"));
        assertEquals(chat.getStringExtra("CHAT_ID"), Device.read("Strangers/Waiting/0therdevice/FindMe"));
        assertEquals(MY_GSF, Device.read("Strangers/Waiting/0therdevice/StrangerId"));
    }

    @Test
    public void twoSearchersThatPickTheSameWaiterOpenOneChat() throws Exception {
        waiting(System.currentTimeMillis());
        Home home = Device.home();
        Activity first, second;
        // both searches read the database only once both screens are up, so both see one waiter
        synchronized (FirebaseDatabase.getInstance()) {
            home.findViewById(R.id.Meet_New_Stranger).performClick();
            first = Device.follow(home);
            home.findViewById(R.id.Meet_New_Stranger).performClick();
            second = Device.follow(home);
        }
        Device.run(2000);

        Intent[] chats = {shadowOf(first).getNextStartedActivity(), shadowOf(second).getNextStartedActivity()};
        // Either screen may win the claim, so the chat is taken from whichever one started it. If
        // the first did, the next assertion requires that the second did not.
        Intent chat = chats[0] != null ? chats[0] : chats[1];
        assertEquals(null, chats[0] != null ? chats[1] : null);
        assertEquals(chat.getStringExtra("CHAT_ID"), Device.read("Strangers/Waiting/0therdevice/FindMe"));
    }
}
