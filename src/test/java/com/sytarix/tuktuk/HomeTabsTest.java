/*
 * Checks that each bottom navigation item puts its fragment in the Home frame, and that Share
 * opens a chooser around a send intent carrying the app's store link. It also checks that an
 * anonymous user is recorded with the default name and with this device's id.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sytarix.tuktuk.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
    private static final String MY_GSF = Long.toHexString(Device.GSF_ID);

    @Test
    public void theTabsShowTheirScreensShareSendsTheAppsTextAndTheUserIsLoaded() throws Exception {
        Home home = Device.home();
        BottomNavigationView navigation = home.findViewById(R.id.Home_BOTTOM_NAVIGATION);
        // items[i] pairs with screens[i]; the loop selects each item and checks the fragment then
        // in the frame.
        int[] items = {R.id.NAV_REQUESTS, R.id.NAV_STORIES, R.id.NAV_LIVE_CHATS, R.id.NAV_PROFILE, R.id.NAV_STRANGERS};
        Class<?>[] screens = {ChatRequestsFragment.class, LiveFeedFragment.class, TheThirdStrangerFragment.class,
                ProfileFragment.class, StrangerChatFragment.class};
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            Device.run(200);
            assertEquals(screens[i], home.getSupportFragmentManager().findFragmentById(R.id.Home_Frame_Layout).getClass());
        }

        home.findViewById(R.id.HOME_SHARE).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The chooser carries the send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.sytarix.tuktuk"));

        // an anonymous user's records, made from the account and this device
        assertEquals("Stranger", User.Nickname);
        assertEquals("Stranger", Device.read("Users/" + User.UserId + "/Name"));
        // For an anonymous user, both ids come from the services id in hex.
        assertEquals(MY_GSF, User.AccountId);
        assertEquals(MY_GSF, User.GeneralId);
        // The join date in User is the string form of what the database holds.
        assertEquals(Device.read("Users/" + User.UserId + "/DOJ").toString(), User.DOJ);
    }
}
