/*
 * On a 360 by 640 dp screen, checks that Home starts on the Strangers tab showing
 * StrangerChatFragment. It also checks that the stranger chat gives its text field and message
 * list real height, with the list ending inside the window, and that the feed list sits below the
 * write button.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The qualifier fixes the screen size, so the layout checks do not depend on a default device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ScreenLayoutTest {

    @Test
    public void homeMarksItsFirstPageTheChatShowsItsControlsAndTheFeedStartsBelowTheWriteButton() throws Exception {
        Home home = Device.home();
        assertEquals(R.id.NAV_STRANGERS, ((BottomNavigationView) home.findViewById(R.id.Home_BOTTOM_NAVIGATION)).getSelectedItemId());
        assertEquals(StrangerChatFragment.class, home.getSupportFragmentManager().findFragmentById(R.id.Home_Frame_Layout).getClass());

        ChatWithStranger chat = ChatWithStrangerTest.openChat(home, "chat-5");
        Device.run(300);
        int screen = chat.getWindow().getDecorView().getHeight();
        View field = chat.findViewById(R.id.CWS_EDIT_TEXT);
        View messages = chat.findViewById(R.id.CWS_RECYCLER_VIEW);
        assertTrue(field.getHeight() > 0);
        assertTrue(messages.getHeight() > 0);
        int[] at = new int[2];
        messages.getLocationInWindow(at);
        // at[1] is the list's top within the window, and the top plus the list's height must not
        // pass the height of the decor view.
        assertTrue(at[1] + messages.getHeight() <= screen);

        LiveFeedTest.tab(home, R.id.NAV_STORIES);
        View feed = home.findViewById(R.id.FEED_RECYCLER_VIEW);
        assertTrue(feed.getHeight() > 0);
        assertTrue(feed.getTop() >= home.findViewById(R.id.FEED_FLOATING_BUTTON).getBottom());
    }
}
