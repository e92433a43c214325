/*
 * Covers how a wait ends and when Home refuses to start one. waitForAStranger opens the search and
 * checks that this device's entry waits unclaimed. Then the Stop button, and separately a
 * 61-second idle of the main looper, must each delete the entry and finish the screen. Last, it
 * sets the chat count to the limit and then the network state to 0, and expects a matching toast
 * each time with no activity started.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sytarix.tuktuk.network.NetworkStateUtility;
import com.sytarix.tuktuk.user.User;
import com.sytarix.tuktuk.utilities.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StrangerStopTest {
    private static final String MY_GSF = Long.toHexString(Device.GSF_ID);

    private static Activity waitForAStranger(Home home) throws Exception {
        home.findViewById(R.id.Meet_New_Stranger).performClick();
        Activity looking = Device.follow(home);
        Device.run(1500);
        assertEquals("Default", Device.read("Strangers/Waiting/" + MY_GSF + "/FindMe"));
        return looking;
    }

    @Test
    public void stopAndTheTimeoutRemoveTheWaitingEntryAndTheTabsGatesSayWhy() throws Exception {
        Home home = Device.home();
        Activity looking = waitForAStranger(home);
        looking.findViewById(R.id.Stop_Waiting).performClick();
        Device.run(300);
        assertNull(Device.read("Strangers/Waiting/" + MY_GSF));
        assertTrue(looking.isFinishing());

        looking = waitForAStranger(home);
        // 61 s of main-looper time passes the search's timeout without real waiting. Device.run
        // then gives the removal time to reach the database.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Device.run(300);
        assertNull(Device.read("Strangers/Waiting/" + MY_GSF));
        assertTrue(looking.isFinishing());

        // MaxEverything is the same limit the toast text quotes, so the chat count is exactly at
        // it.
        User.Chats = AppInfo.MaxEverything;
        home.findViewById(R.id.Meet_New_Stranger).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You can currently hold only " + AppInfo.MaxEverything + " chats."));
        NetworkStateUtility.networkState = 0;
        home.findViewById(R.id.Meet_New_Stranger).performClick();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
