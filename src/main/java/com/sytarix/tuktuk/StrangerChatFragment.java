/*
 * Hosts a tabbed pager and a button that starts the stranger search. onCreateView binds a
 * FragmentAdaptor, built on the child fragment manager, to the ViewPager and lets the TabLayout
 * take its tabs from that pager. The click handler reads shared static state in
 * NetworkStateUtility, User and AppInfo to choose between opening LookingForAStranger and showing
 * a centred toast. wrapTabIndicatorToTitle uses setMargin to tighten and space the tab views of
 * any TabLayout passed to it.
 */
package com.sytarix.tuktuk;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.sytarix.tuktuk.network.NetworkStateUtility;
import com.sytarix.tuktuk.user.User;
import com.sytarix.tuktuk.utilities.AppInfo;
import com.google.android.material.tabs.TabLayout;

public class StrangerChatFragment extends Fragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;

    private FragmentAdaptor fragmentAdaptor;
    private Typeface Thinfont;
    private Button meet_new_stranger;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.fragment_stranger_chat, container, false);

        viewPager = view.findViewById(R.id.FSC_VP);
        tabLayout = view.findViewById(R.id.FSC_TL);
        // The child fragment manager is used because the pages are nested inside this fragment, so
        // their lifecycle follows it.
        fragmentAdaptor =new FragmentAdaptor(getChildFragmentManager());

        viewPager.setAdapter(fragmentAdaptor);
        tabLayout.setupWithViewPager(viewPager);

        Thinfont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/SFProText-Light.ttf");

        meet_new_stranger=view.findViewById(R.id.Meet_New_Stranger);
        meet_new_stranger.setTypeface(Thinfont);
        meet_new_stranger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only networkState 1 goes on to the search checks; any other value shows the
                // no-connection toast.
                if (NetworkStateUtility.networkState==1){
                    // Below the chat limit, with a nickname other than a single space and a user
                    // id other than "default", the search screen opens. At or above the limit the
                    // toast explains the cap, and while the nickname or id still hold those values
                    // the click does nothing.
                    if(User.Chats<AppInfo.MaxEverything&&!User.Nickname.equals(" ")&&!User.UserId.equals("default")){
                        Intent intent=new Intent(getActivity(),LookingForAStranger.class);
                        startActivity(intent);
                    }else if(!User.Nickname.equals(" ")&&!User.UserId.equals("default")){
                        Toast toast = Toast.makeText(getActivity(), "You can currently hold only "+AppInfo.MaxEverything+" chats." +
                                " Please remove the chats which doesn't interest you anymore to meet new people.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }else{
                    Toast toast = Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

        });

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * On API 17 and above the margins are set as start and end so they follow layout direction;
     * older versions only have left and right fields.
     */
    private void setMargin(ViewGroup.MarginLayoutParams layoutParams, int startOffset, int endOffset) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.setMarginStart(startOffset);
            layoutParams.setMarginEnd(endOffset);
        } else {
            layoutParams.leftMargin = startOffset;
            layoutParams.rightMargin = endOffset;
        }
    }

    /**
     * The tab strip is taken as the TabLayout's first child, and the tabs are left untouched if it
     * is not a ViewGroup. Example with three tabs, externalMargin 16 and internalMargin 8: tab 0
     * gets start 16 and end 8, tab 1 gets 8 and 8, and tab 2 gets 8 and 16. A single tab takes the
     * first branch, so it gets start external and end internal.
     */
    public void wrapTabIndicatorToTitle(TabLayout tabLayout, int externalMargin, int internalMargin) {
        View tabStrip = tabLayout.getChildAt(0);
        if (tabStrip instanceof ViewGroup) {
            ViewGroup tabStripGroup = (ViewGroup) tabStrip;
            int childCount = tabStripGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View tabView = tabStripGroup.getChildAt(i);
                // set minimum width to 0 so the indicator wraps small texts
                tabView.setMinimumWidth(0);
                // set padding to 0 for wrapping indicator as title
                tabView.setPadding(0, tabView.getPaddingTop(), 0, tabView.getPaddingBottom());
                // setting custom margin between tabs
                if (tabView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
                    if (i == 0) {
                        // left
                        setMargin(layoutParams, externalMargin, internalMargin);
                    } else if (i == childCount - 1) {
                        // right
                        setMargin(layoutParams, internalMargin, externalMargin);
                    } else {
                        // internal
                        setMargin(layoutParams, internalMargin, internalMargin);
                    }
                }
            }

            // Margins changed on existing layout params only apply after a new layout pass.
            tabLayout.requestLayout();

        }
    }

}
