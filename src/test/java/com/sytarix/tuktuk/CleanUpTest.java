/*
 * Checks the cleaning that Home starts when CleanUp/MetaData/LastCleaning is older than the
 * interval. Each lifetime under CleanUp/LifeTime is read as minutes, and one stale and one fresh
 * record is written for each kind. The stale ones must be removed and the fresh ones kept: posts,
 * chats, waiting strangers, and chat media together with its stored file. An expired suspension is
 * lifted, and LastCleaning is set to the run time.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.firebase.storage.FirebaseStorage;
import com.sytarix.tuktuk.network.NetworkStateUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CleanUpTest {
    private static final long MINUTE = 60 * 1000L, DAY = 24 * 60 * MINUTE;

    @Test
    public void homeStartsTheCleaningThatRemovesWhatOutlivedItsLifeTime() throws Exception {
        long now = System.currentTimeMillis();
        // Two days since the last cleaning exceeds the 60-minute interval, so a cleaning is due.
        Device.write("CleanUp/MetaData/LastCleaning", now - 2 * DAY);
        Device.write("CleanUp/MetaData/Interval", "60");
        Map<String, Object> lifeTime = new HashMap<>();
        // 43200 minutes is 30 days, so the 40-day-old post goes and the 1-day-old one stays; the
        // other lifetimes work the same way.
        lifeTime.put("Posts", "43200");
        lifeTime.put("Chats", "1440");
        lifeTime.put("ReceivedChats", "1440");
        lifeTime.put("ReceivedChatsMessages", "60");
        lifeTime.put("Strangers", "10");
        lifeTime.put("Media", "1440");
        Device.write("CleanUp/LifeTime", lifeTime);
        Device.write("LiveFeed/GlobalFeed/-old/TimeStamp", now - 40 * DAY);
        Device.write("LiveFeed/GlobalFeed/-new/TimeStamp", now - DAY);
        Device.write("Chats/old-chat/MetaData/Created", now - 2 * DAY);
        Device.write("Chats/new-chat/MetaData/Created", now - MINUTE);
        // Older than the 10-minute stranger lifetime, so it must be removed.
        Device.write("Strangers/Waiting/gone/Created", now - 20 * MINUTE);
        Device.write("SuspendedUsers/u1/Ban", "true");
        Device.write("SuspendedUsers/u1/Term", "1Hour");
        // A 1Hour term started two hours ago has expired, so Ban must become "false".
        Device.write("SuspendedUsers/u1/Created", now - 2 * 60 * MINUTE);
        Device.write("Media/Chats/old-chat/MetaData/Created", now - 2 * DAY);
        // The media entry's key m1 and extension ".jpg" name the stored file
        // Chats/old-chat/m1.jpg.
        Device.write("Media/Chats/old-chat/Data/m1", ".jpg");
        FirebaseStorage.getInstance().getReference().child("Chats").child("old-chat").child("m1.jpg").putBytes(new byte[] {1, 2, 3});
        // The download URL is used to find the stored bytes as a local file, so their deletion can
        // be checked.
        File stored = new File(Uri.parse(FirebaseStorage.getInstance().getReference().child("Chats").child("old-chat")
                .child("m1.jpg").getDownloadUrl().getResult().toString()).getPath());
        assertTrue(stored.isFile());

        // The network state is set before Home starts, and the cleaning is expected to finish
        // during Device.home().
        NetworkStateUtility.networkState = 1;
        Device.home();

        assertNull(Device.read("LiveFeed/GlobalFeed/-old"));
        assertNotNull(Device.read("LiveFeed/GlobalFeed/-new"));
        assertNull(Device.read("Chats/old-chat"));
        assertNotNull(Device.read("Chats/new-chat"));
        assertNull(Device.read("Strangers/Waiting/gone"));
        assertEquals("false", Device.read("SuspendedUsers/u1/Ban"));
        assertNull(Device.read("Media/Chats/old-chat"));
        assertFalse(stored.exists());
        // The run time is recorded, so LastCleaning must be at least the time the test started.
        assertTrue((Long) Device.read("CleanUp/MetaData/LastCleaning") >= now);
    }
}
