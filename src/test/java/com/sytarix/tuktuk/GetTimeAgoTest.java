package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetTimeAgoTest {
    @Test
    public void secondsAreTakenAsMillisAndFutureTimesGiveNull() {
        long now = System.currentTimeMillis();
        assertEquals("yesterday", GetTimeAgo.getTimeAgo((now - 30 * 3600 * 1000L) / 1000, RuntimeEnvironment.getApplication()));
        assertEquals("3 minutes ago", GetTimeAgo.getTimeAgo(now - 3 * 60 * 1000L - 500, RuntimeEnvironment.getApplication()));
        assertNull(GetTimeAgo.getTimeAgo(now + 60000, RuntimeEnvironment.getApplication()));
    }
}
