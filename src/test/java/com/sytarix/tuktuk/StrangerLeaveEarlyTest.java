package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;
import com.sytarix.tuktuk.utilities.ContinueInnerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StrangerLeaveEarlyTest {

    /** Opens the search and leaves it at once: its thread waits on the database until the screen has closed. */
    private static Activity openAndLeave(Home home) throws Exception {
        Activity looking;
        synchronized (FirebaseDatabase.getInstance()) {
            home.findViewById(R.id.Meet_New_Stranger).performClick();
            looking = Device.follow(home);
            looking.findViewById(R.id.LFAS_Back_Btn).performClick();
            Device.run(100);
        }
        Device.run(2000);
        assertFalse(ContinueInnerThread.Continue);
        return looking;
    }

    @Test
    public void leavingBeforeTheRoleIsTakenLeavesNoEntryAndClaimsNoOne() throws Exception {
        StrangerSearchTest.waiting(System.currentTimeMillis());
        Home home = Device.home();

        // a searcher that left starts no search
        Activity looking = openAndLeave(home);
        assertNull(shadowOf(looking).getNextStartedActivity());
        assertEquals("Default", Device.read("Strangers/Waiting/0therdevice/FindMe"));
        assertNull(Device.read("Strangers/Searching"));

        // a waiter that left leaves no entry to claim
        Device.write("Strangers/Waiting/0therdevice", null);
        openAndLeave(home);
        assertNull(Device.read("Strangers/Waiting"));

        // a searcher that leaves while a pick is on its way claims no one: the waiter is too old
        // to claim until it comes back, just as the screen closes
        StrangerSearchTest.waiting(System.currentTimeMillis() - 120000);
        home.findViewById(R.id.Meet_New_Stranger).performClick();
        looking = Device.follow(home);
        Device.run(1000);
        synchronized (FirebaseDatabase.getInstance()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            Device.write("Strangers/Waiting/0therdevice/Created", System.currentTimeMillis());
            looking.findViewById(R.id.LFAS_Back_Btn).performClick();
        }
        Device.run(500);
        assertNull(shadowOf(looking).getNextStartedActivity());
        assertEquals("Default", Device.read("Strangers/Waiting/0therdevice/FindMe"));
    }
}
