/*
 * Checks the owner rejecting a chat request on the requests tab, and the tab's introduction card.
 * Dismissing the card hides it, and it stays hidden when the tab is reopened. Rejecting deletes
 * the story's ChatRequest and shows the no-request layout.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatRequestRejectTest {

    @Test
    public void rejectRemovesTheRequestAndTheIntroCardStaysDismissed() throws Exception {
        // POST ID must name the story that holds the request, or the request would not be shown.
        RuntimeEnvironment.getApplication().getSharedPreferences("LAST POST", 0).edit().putString("POST ID", "-post1").commit();
        Device.write("LiveFeed/GlobalFeed/-post1/ChatRequest", ChatRequestChatTest.request("Hi, may we talk?"));
        Home home = Device.home();
        LiveFeedTest.tab(home, R.id.NAV_REQUESTS);
        assertEquals(View.VISIBLE, home.findViewById(R.id.CR_INTRODUCTION_LAYOUT).getVisibility());
        home.findViewById(R.id.CR_I_F_BUTTON).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.CR_INTRODUCTION_LAYOUT).getVisibility());

        home.findViewById(R.id.CR_NCRR_REJECT_BUTTON).performClick();
        Device.run(300);
        assertNull(Device.read("LiveFeed/GlobalFeed/-post1/ChatRequest"));
        // With the request gone, the tab falls back to its empty layout.
        assertEquals(View.VISIBLE, home.findViewById(R.id.CR_NO_CHAT_REQUEST_RECEIVED_LAYOUT).getVisibility());

        // Leaving and reopening the tab rebuilds it, so the card stays hidden only if the
        // dismissal was kept.
        LiveFeedTest.tab(home, R.id.NAV_STRANGERS);
        LiveFeedTest.tab(home, R.id.NAV_REQUESTS);
        assertEquals(View.GONE, home.findViewById(R.id.CR_INTRODUCTION_LAYOUT).getVisibility());
    }
}
