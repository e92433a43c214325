/*
 * Checks Home's presence records. Once online, Home marks LastSeen as online. On a later start it
 * deletes this device's matchmaking entries. A home-key broadcast then replaces LastSeen with a
 * number. Home is built through a controller and not Device.home, so the test can drive its
 * lifecycle by hand.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.sytarix.tuktuk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomePresenceTest {
    /**
     * This device's key in these paths is the services id in hex.
     */
    private static final String MY_GSF = Long.toHexString(Device.GSF_ID);

    @Test
    public void homeIsOnlineClearsThisDevicesStaleEntriesAndRecordsTheLeavingTime() throws Exception {
        // Stale entries from an earlier session under this device's key.
        Device.write("Strangers/Waiting/" + MY_GSF + "/FindMe", "Default");
        Device.write("Strangers/Searching/" + MY_GSF + "/Created", 1L);
        android.app.Application application = Device.boot();
        FirebaseAuth.getInstance().signInAnonymously();
        application.getSharedPreferences("TukTuk", 0).edit().putString("MessageShown", "true").commit();
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Device.run(1500);
        assertEquals("online", Device.read("Users/" + User.UserId + "/LastSeen"));

        // the next start, online, clears this device's matchmaking entries
        controller.pause().stop().restart().start().resume();
        Device.run(300);
        assertNull(Device.read("Strangers/Waiting/" + MY_GSF));
        assertNull(Device.read("Strangers/Searching/" + MY_GSF));

        // A home press sends this broadcast with reason "homekey"; LastSeen then holds a Long
        // time.
        application.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Device.run(300);
        assertTrue(Device.read("Users/" + User.UserId + "/LastSeen") instanceof Long);
    }
}
