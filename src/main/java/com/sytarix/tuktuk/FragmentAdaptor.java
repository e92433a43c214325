/*
 * Supplies a view pager's two pages: position 0 builds a new ChatsFragment titled "Chats", and any
 * other position builds a FriendsFragment titled "Friends".
 */
package com.sytarix.tuktuk;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The Strangers tab's pages: the chats with strangers and the friends.
 */
public class FragmentAdaptor extends FragmentPagerAdapter {

    public FragmentAdaptor(FragmentManager fragmentManager) {
        // With this behaviour only the page on screen is resumed, so a page's onResume work waits
        // until it is shown.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new ChatsFragment() : new FriendsFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "Chats" : "Friends";
    }
}
