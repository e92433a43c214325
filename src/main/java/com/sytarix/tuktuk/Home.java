/*
 * Runs the app's main screen. On creation it sets up the status bar, a connectivity receiver, a
 * bottom navigation bar that swaps five fragments in one frame, a first-launch terms dialog and a
 * share button. It then reads NewApps/TukTuk/MetaData from Firebase twice: a lasting listener that
 * checks the app version and builds the banner ad, and a one-time read that applies limits, the
 * stranger-finder round count and the announcement. Each value is cached in the "App" preferences
 * and re-fetched only when the server's version string differs from the stored one. Later
 * lifecycle calls mark the user online, clear this device's stranger-search entries, pair the
 * receiver's unregistering and registering around pause and resume, and remove the listener and
 * banner on destroy.
 */
package com.sytarix.tuktuk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sytarix.tuktuk.etc.HomeWatcher;
import com.sytarix.tuktuk.etc.SetUpLastSeenFunctionality;
import com.sytarix.tuktuk.network.CheckInternetAsyncTask;
import com.sytarix.tuktuk.network.NetworkStateReceiver;
import com.sytarix.tuktuk.network.NetworkStateUtility;
import com.sytarix.tuktuk.sharedprefs.SP_User;
import com.sytarix.tuktuk.user.User;
import com.sytarix.tuktuk.utilities.Ads;
import com.sytarix.tuktuk.utilities.AppInfo;
import com.sytarix.tuktuk.utilities.BottomNavigationViewHelper;
import com.sytarix.tuktuk.utilities.GatherThings;
import com.sytarix.tuktuk.utilities.LatestUpdateUtility;
import com.sytarix.tuktuk.utilities.RandomStringUtility;
import com.sytarix.tuktuk.utilities.StrangerFinder;
import com.sytarix.tuktuk.utilities.UserInfo;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.util.concurrent.CountDownLatch;

public class Home extends AppCompatActivity implements NetworkStateReceiver.NetworkStateReceiverListener {
    /**
     * Parsed from the MetaData LatestVersion string on each run of the lasting listener, then
     * compared with AppInfo.getCurrentVersion().
     */
    private int LatestVersion;
    private int currentVersionCodeX;

    // Firebase
    private DatabaseReference Database;
    private StorageReference Storage;

    // Typeface
    private Typeface Thinfont;

    private String GSF_ID;

    private String Serial;

    // Set UserId
    private String MyUserId;
    /**
     * Instance token cached in the "D3rdS_User_Id" preferences; it holds "Default" until a token
     * has been stored there.
     */
    private String RetrievedUserId;

    private CountDownLatch Done2;

    // Bottom nav
    private BottomNavigationView bottomNavigation;
    private FrameLayout frameLayout;

    /**
     * Each fragment is created once in onCreate, and every tap on the navigation bar puts that
     * same instance back into the frame.
     */
    private StrangerChatFragment strangerChatFragment;
    private TheThirdStrangerFragment theThirdStrangerFragment;
    private LiveFeedFragment liveFeedFragment;
    private ChatRequestsFragment chatRequestsFragment;
    private ProfileFragment profileFragment;

    // New Font
    private Typeface NewFont;

    private TextView AppName;
    private ImageButton Share;

    // Network State Receiver
    private NetworkStateReceiver networkStateReceiver;

    // Shared pref
    private SharedPreferences prefs1;
    /**
     * Name of the private preferences file that onCreate opens into prefs1.
     */
    private final String PREFS_NAME_1 = "HomePrefsShadowStore";
    private final String PREF_SPECIAL = "Special";
    private final String DEFAULT = "false";

    // MetaData
    private RelativeLayout AnnouncementLayout;
    private TextView D3rdSContent;
    private ExpandableTextView expandableTextView;
    /**
     * Content, Type, Display and Address hold a freshly fetched announcement and are read later by
     * its click listener; IType and IAddress hold the cached one for the other two paths.
     */
    private String Content,Type,Display,Address,IType,IAddress;

    // Banner AD
    private AdView adView;
    /** Listens to MetaData while Home lives; removed in onDestroy. */
    private ValueEventListener MetaDataListener;

    // IronSource
    private IronSourceBannerLayout banner;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Set lastAdDisplayedTime to 0
        SP_User sp_user = new SP_User(this);
        // Each creation of Home resets the stored last-ad time to 0.
        sp_user.setLastAdDisplayedTime(0L);

        // Initialize MobileAds
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        // Set Status Bar Icon Color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the light-status-bar flag gives dark icons on a light bar; on API 21 and
            // 22 that flag is unavailable, so the bar is painted BubblyRed instead.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.BubblyRed));
        }


        // AppInfo keeps this activity in a static field as its context.
        AppInfo.context = this;

        // Shared Pref
        prefs1 = getSharedPreferences(PREFS_NAME_1,MODE_PRIVATE);

        // Network State Receiver
        networkStateReceiver = new NetworkStateReceiver(this);
        // Connectivity broadcasts reach this activity through onNetworkAvailable and
        // onNetworkUnavailable once it is added as a listener.
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Fetch All necessary keys
        getDeviceUserId();
        // LookingForAStranger keeps this device's Strangers entries under its GSF id.
        MyUserId = UserDeviceInfo.getGsfAndroidId(this);
        // Every database path used below is built from this root reference.
        Database = FirebaseDatabase.getInstance().getReference();
        Storage = FirebaseStorage.getInstance().getReference();

        // Initialize Typeface
        Thinfont = Typeface.createFromAsset(getAssets(),"fonts/SFProText-Light.ttf");

        // FindId
        bottomNavigation = findViewById(R.id.Home_BOTTOM_NAVIGATION);
        frameLayout = findViewById(R.id.Home_Frame_Layout);

        // Create fragments
        strangerChatFragment = new StrangerChatFragment();
        theThirdStrangerFragment = new TheThirdStrangerFragment();
        liveFeedFragment = new LiveFeedFragment();
        chatRequestsFragment = new ChatRequestsFragment();
        profileFragment = new ProfileFragment();

        // This is the same view as bottomNavigation; a null tint list keeps the icons' own
        // drawable colours.
        BottomNavigationView navigation = findViewById(R.id.Home_BOTTOM_NAVIGATION);
        navigation.setItemIconTintList(null);
        // Any exception from the helper is swallowed, so the bar keeps its default item behaviour.
        try {
            BottomNavigationViewHelper.disableShiftMode(navigation);
        }catch (Exception e){

        }

        // The stranger chat tab is shown before the listener is attached, so it is the first
        // screen.
        setFragment(strangerChatFragment);

        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Returning true lets the bar mark the tapped item as selected; an unknown id
                // returns false and the selection stays where it was.
                switch (menuItem.getItemId()){
                    case R.id.NAV_REQUESTS:
                        setFragment(chatRequestsFragment);
                        return true;

                    case R.id.NAV_STRANGERS:
                        setFragment(strangerChatFragment);
                        return true;

                    case R.id.NAV_STORIES:
                        setFragment(liveFeedFragment);
                        return true;

                    case R.id.NAV_PROFILE:
                        setFragment(profileFragment);
                        return true;
                    case R.id.NAV_LIVE_CHATS:
                        setFragment(theThirdStrangerFragment);
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Load user details
        try {
            // setUserInfo already catches its own exceptions, so this outer catch only adds a
            // second layer.
            setUserInfo();
        }catch (Exception e){

        }


        // Accept Terms and Conditions
        final SharedPreferences termsPrefs = getSharedPreferences("TukTuk", Context.MODE_PRIVATE);
        // The flag is stored as the string "true" or "false"; a missing key reads as "false", so
        // the dialog appears on first launch.
        String messageShown = termsPrefs.getString("MessageShown","false");

        if (messageShown.equals("false")){
            final Dialog termsDialog = new Dialog(Home.this);
            termsDialog.setContentView(R.layout.dialog_accept_terms);
            Button acceptTerms = termsDialog.findViewById(R.id.DAT_ACCEPT);
            Button rejectTerms = termsDialog.findViewById(R.id.DAT_CANCEL);
            TextView linkTerms = termsDialog.findViewById(R.id.DAT_LINK);


            acceptTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Only accepting writes the flag, so rejecting leaves it "false" and the
                    // dialog returns on the next launch.
                    termsPrefs.edit().putString("MessageShown","true").apply();
                    termsDialog.dismiss();
                }
            });

            rejectTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    termsDialog.dismiss();
                    // Rejecting closes Home; the short centred toast tells the user why.
                    finish();
                    Toast toast = Toast.makeText(Home.this, "Accept the terms to Continue", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                }
            });

            linkTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Privacy Policy
                        Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppInfo.TC_PrivacyPolicy));
                        startActivity(privacyIntent);
                    }catch (Exception e){

                    }
                }
            });



            termsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Touch-outside and back are both disabled, so only the two buttons can close the
            // dialog.
            termsDialog.setCanceledOnTouchOutside(false);
            termsDialog.setCancelable(false);
            termsDialog.show();
            // The size is set after show() so it applies to the live window; the 1.0 factors make
            // it the full screen width and height.
            termsDialog.getWindow().setLayout((int) (Home.getScreenWidth(Home.this) *  (1.0)), (int) (Home.getScreenHeight(Home.this) * (1.0)));

        }



        // Initialize
        NewFont = Typeface.createFromAsset(getAssets(),"fonts/Aquatico-Regular.otf");
        AppName = findViewById(R.id.HOME_APP_NAME);
        AppName.setTypeface(NewFont);
        Share = findViewById(R.id.HOME_SHARE);

        Share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent sendIntent = new Intent();
                    String message = "TukTuk";
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "TukTuk");
                    // The shared text is a short tagline followed by the app's store page, sent
                    // through a chooser so the user picks the target app.
                    String content = "\nOne to one random chat with strangers !\n\n";
                    content = content + "https://play.google.com/store/apps/details?id=com.sytarix.tuktuk \n\n";
                    sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                    startActivity(Intent.createChooser(sendIntent, "Share " + message));
                }catch (Exception e){

                }
            }
        });


        expandableTextView = findViewById(R.id.expand_text_view);
        AnnouncementLayout = findViewById(R.id.D3rdS_ANNOUNCEMENT);
        D3rdSContent = findViewById(R.id.expandable_text);

        // The announcement stays hidden unless a Display value of "true" turns it on further down.
        AnnouncementLayout.setVisibility(View.GONE);

        // The "App" file caches server values under short keys: A_V and MD_V are the stored ads
        // and metadata versions, An_V and F_V the announcement and filter versions, and the rest
        // hold ad IDs, limits and announcement fields.
        SharedPreferences sharedPreferences = getSharedPreferences("App",Context.MODE_PRIVATE);


        // The returned listener is kept so onDestroy can detach it.
        MetaDataListener = Database.child("NewApps").child("TukTuk").child("MetaData").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {





                // A single try covers the whole callback. If LatestVersion is missing or not
                // numeric, parseInt throws and the ads setup below is skipped too. The listener
                // stays attached until onDestroy, so the block runs again on every change under
                // MetaData, and each run replaces the banner.
                try {
                    // Ads
                    String AdsVersion = sharedPreferences.getString("A_V","default");
                    // If AdsVersion is missing this is null, and AdsVersion.equals(null) is false,
                    // so every run then takes the fetch branch.
                    String ServerAdsVersion = dataSnapshot.child("AdsVersion").getValue(String.class);


                    // Update mechanism
                    LatestVersion = Integer.parseInt(dataSnapshot.child("LatestVersion").getValue(String.class));
                    // For example, a current version of 12 with a LatestVersion of 13 opens
                    // NewUpdateAvailable; 13 against 13 does nothing. Because the listener lasts,
                    // a later change under MetaData while the app is still older opens the screen
                    // again.
                    if (AppInfo.getCurrentVersion() < LatestVersion){
                        LatestUpdateUtility.NewUpdateAvailable = true;
                        Intent i = new Intent(Home.this, NewUpdateAvailable.class);
                        startActivity(i);
                    }


                    // A differing stored ads version fetches fresh IDs from the Ads node; a
                    // matching one reuses the IDs cached in preferences.
                    if (!AdsVersion.equals(ServerAdsVersion)){
                        // Ads Mechanism
                        Database.child("NewApps").child("TukTuk").child("Ads").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                try {
                                    String Facebook_Banner_Id = snapshot.child("Facebook").child("Banner").getValue(String.class);
                                    String Facebook_Interstitial_Id = snapshot.child("Facebook").child("Interstitial").getValue(String.class);
                                    String IronSource_AppId = snapshot.child("IronSource").child("AppId").getValue(String.class);
                                    // The IDs are cached for later matching runs and also copied
                                    // into Ads' static fields, which hold them for this process.
                                    sharedPreferences.edit().putString("A_F_B_Id",Facebook_Banner_Id).apply();
                                    sharedPreferences.edit().putString("A_F_I_Id",Facebook_Interstitial_Id).apply();
                                    sharedPreferences.edit().putString("A_Is_A_Id",IronSource_AppId).apply();

                                    Ads.Facebook_Banner_Id = Facebook_Banner_Id;
                                    Ads.Facebook_Interstitial_Id = Facebook_Interstitial_Id;
                                    Ads.IronSource_AppId = IronSource_AppId;

                                    // A_V is written and the banner made only once the IDs have
                                    // arrived, so a failed fetch is tried again on the next run.
                                    sharedPreferences.edit().putString("A_V",ServerAdsVersion).apply();
                                    // Set Ads
                                    LinearLayout adContainer = findViewById(R.id.Ad_HOME);
                                    // Removing and destroying the previous banner keeps a single
                                    // banner in Ad_HOME when the listener runs again.
                                    if (adView != null) {
                                        adContainer.removeView(adView);
                                        adView.destroy();
                                    }
                                    adView = new AdView(getBaseContext(), Ads.Facebook_Banner_Id, AdSize.BANNER_HEIGHT_50);
                                    adContainer.addView(adView);
                                    adView.loadAd();

                                }catch (Exception e){

                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });

                    }else {
                        // IDs never cached come back as "default".
                        String Facebook_Banner_Id = sharedPreferences.getString("A_F_B_Id", "default");
                        String Facebook_Interstitial_Id = sharedPreferences.getString("A_F_I_Id", "default");
                        String IronSource_AppId = sharedPreferences.getString("A_Is_A_Id", "default");

                        Ads.Facebook_Banner_Id = Facebook_Banner_Id;
                        Ads.Facebook_Interstitial_Id = Facebook_Interstitial_Id;
                        Ads.IronSource_AppId = IronSource_AppId;

                        // Set Ads
                        LinearLayout adContainer = findViewById(R.id.Ad_HOME);
                        // Same replacement as in the fetch branch, so repeated runs never stack
                        // banners.
                        if (adView != null) {
                            adContainer.removeView(adView);
                            adView.destroy();
                        }
                        adView = new AdView(getBaseContext(), Ads.Facebook_Banner_Id, AdSize.BANNER_HEIGHT_50);
                        adContainer.addView(adView);
                        // loadAd runs after the banner is already added to its container.
                        adView.loadAd();
                    }
                    // End Ads Mechanism
                }catch (Exception e){

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


        // A one-time read during onCreate, so MetaData changes made later take effect only on the
        // next creation of Home.
        Database.child("NewApps").child("TukTuk").child("MetaData").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    // Meta Data
                    String MDVersion = sharedPreferences.getString("MD_V","default");
                    String ServerMDVersion = dataSnapshot.child("MDVersion").getValue(String.class);
                    // A stored version that differs from the server's refreshes every value from
                    // the snapshot; a matching one loads the cached values in the else branch.
                    if (!MDVersion.equals(ServerMDVersion)){
                        // parseInt throws when a value is missing or not numeric; the outer catch
                        // then skips the rest of the branch, including the MD_V write, so the next
                        // read tries again.
                        int MaxEverything = Integer.parseInt(dataSnapshot.child("MaxEverything").getValue(String.class));
                        int AdTimer = Integer.parseInt(dataSnapshot.child("AdTimer").getValue(String.class));
                        sharedPreferences.edit().putInt("M_E",MaxEverything).apply();
                        sharedPreferences.edit().putInt("A_T",AdTimer).apply();
                        AppInfo.MaxEverything = MaxEverything;
                        AppInfo.AdTimer = AdTimer;

                        // The round count is saved as a string under "SF" and parsed back by the
                        // cached branch.
                        int strangerFinderLoopRound = Integer.parseInt(dataSnapshot.child("StrangerFinder").getValue(String.class));
                        String RemoveLiveFeed = dataSnapshot.child("RemoveLiveFeed").getValue(String.class);
                        sharedPreferences.edit().putString("R_L_F",RemoveLiveFeed).apply();
                        AppInfo.RemoveLiveFeed = RemoveLiveFeed;
                        StrangerFinder.loopRound = strangerFinderLoopRound;
                        sharedPreferences.edit().putString("SF",String.valueOf(strangerFinderLoopRound)).apply();

                        String AnnouncementVersion = dataSnapshot.child("AnnouncementVersion").getValue(String.class);
                        String TukTuk_AnnouncementVersion = sharedPreferences.getString("An_V","default");


                        String FilterVersion = dataSnapshot.child("FilterVersion").getValue(String.class);
                        String TukTuk_FilterVersion = sharedPreferences.getString("F_V","default");


                        // A missing AnnouncementVersion makes this equals call throw, and the
                        // outer catch ends the branch before MD_V is saved.
                        if (!AnnouncementVersion.equals(TukTuk_AnnouncementVersion)){
                            // Only the Default announcement is read; a differing version replaces
                            // every cached announcement field.
                            Database.child("NewApps").child("TukTuk").child("Announcement").child("Default").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    try {
                                        // These go into fields rather than locals because the
                                        // click listener below reads them after this callback
                                        // returns.
                                        Content = snapshot.child("Content").getValue(String.class);
                                        Display = snapshot.child("Display").getValue(String.class);
                                        Type = snapshot.child("Type").getValue(String.class);
                                        Address = snapshot.child("Url").getValue(String.class);

                                        sharedPreferences.edit().putString("An_D_Content",Content).apply();
                                        sharedPreferences.edit().putString("An_D_Display",Display).apply();
                                        sharedPreferences.edit().putString("An_D_Type",Type).apply();
                                        sharedPreferences.edit().putString("An_D_Url",Address).apply();
                                        // The version is saved once the announcement has arrived.
                                        sharedPreferences.edit().putString("An_V",AnnouncementVersion).apply();

                                        // Only the exact string "true" shows the banner; any other
                                        // Display value leaves it hidden.
                                        if (Display.equals("true")){
                                            AnnouncementLayout.setVisibility(View.VISIBLE);
                                            D3rdSContent.setTypeface(Thinfont);
                                            expandableTextView.setText(Content);
                                        }



                                        // A tap opens Url in a browser only when Type is "Link";
                                        // other types make the tap do nothing.
                                        D3rdSContent.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (Type.equals("Link")){
                                                    // Open Address in Browser
                                                    try {
                                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Address));
                                                        startActivity(browserIntent);
                                                    }catch (Exception e){

                                                    }
                                                }
                                            }
                                        });

                                    }catch (Exception e){

                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });

                        }else {
                            // Here metadata changed but the announcement did not, so the cached
                            // announcement is shown without another fetch.
                            try {
                                String Content = sharedPreferences.getString("An_D_Content", "default");
                                String Display = sharedPreferences.getString("An_D_Display", "default");
                                IType = sharedPreferences.getString("An_D_Type", "default");
                                IAddress = sharedPreferences.getString("An_D_Url", "default");

                                if (Display.equals("true")) {
                                    AnnouncementLayout.setVisibility(View.VISIBLE);
                                    D3rdSContent.setTypeface(Thinfont);
                                    expandableTextView.setText(Content);
                                }

                                D3rdSContent.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (IType.equals("Link")) {
                                            // Open Address in Browser
                                            try {
                                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(IAddress));
                                                startActivity(browserIntent);
                                            } catch (Exception e) {

                                            }
                                        }
                                    }
                                });
                            }catch (Exception e){

                            }

                        }

                        // Only the filter version string is recorded here; no filter data is read
                        // in this method.
                        if (!TukTuk_FilterVersion.equals(FilterVersion)){
                            sharedPreferences.edit().putString("F_V",FilterVersion).apply();
                        }



                        // Saved last, after every parse has succeeded, so a failure earlier keeps
                        // the old version. The announcement fetch above is asynchronous and saves
                        // An_V on its own, so it can finish after this write.
                        sharedPreferences.edit().putString("MD_V",ServerMDVersion).apply();
                    }else {

                        // Values never cached fall back to 5 for both limits, "false" for
                        // RemoveLiveFeed and "0" for the finder rounds.
                        AppInfo.MaxEverything = sharedPreferences.getInt("M_E", 5);
                        AppInfo.AdTimer = sharedPreferences.getInt("A_T", 5);


                        AppInfo.RemoveLiveFeed = sharedPreferences.getString("R_L_F","false");
                        // SF was written as a string, so it is parsed back here; a non-numeric
                        // value throws into the outer catch.
                        StrangerFinder.loopRound = Integer.parseInt(sharedPreferences.getString("SF","0"));


                        // Announcement from local storage
                        String Content = sharedPreferences.getString("An_D_Content","default");
                        String Display = sharedPreferences.getString("An_D_Display","default");
                        IType = sharedPreferences.getString("An_D_Type","default");
                        IAddress = sharedPreferences.getString("An_D_Url","default");


                        if (Display.equals("true")){
                            AnnouncementLayout.setVisibility(View.VISIBLE);
                            D3rdSContent.setTypeface(Thinfont);
                            expandableTextView.setText(Content);
                        }

                        D3rdSContent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (IType.equals("Link")){
                                    // Open Address in Browser
                                    try {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(IAddress));
                                        startActivity(browserIntent);
                                    }catch (Exception e){

                                    }
                                }
                            }
                        });


                    }
                }catch (Exception e){

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


        // Meta data is fetched from firebase.
        // First Check meta data version in firebase with Current version stored in local storage.
        // If  version matched, then fetch data from local storage and dispatch into the functionality
        // Else vice-versa

        if (!AppInfo.validatePackage()){
            finish();
        }

        // Regular cleanup
        if (NetworkStateUtility.networkState == 1){
            CleanUp.doCleaning(getGsfAndroidId(this));
            TukTukRobot.fireUpRobot(this);
        }


        // Set User Information
        User.setUserId(this);
        User.setNickname(this);
        User.setDOJ(this);
        User.setAccountId(this);
        User.setGeneralId(this);
        User.updateProfileReviewStatus(this);

        // Last:Seen setting here
        if (!User.UserId.equals("default")){

            Database.child("Users").child(User.UserId).child("LastSeen").setValue("online");

            SetUpLastSeenFunctionality.watchOnHome(this);


        }


        // Gather words
        GatherThings.gatherWords(this);
    }


    @Override
    public void onDestroy(){
        // The banner is destroyed and the lasting MetaData listener detached, so its callback
        // stops firing after the activity is gone.
        if (adView != null) {
            adView.destroy();
        }
        if (MetaDataListener != null) {
            Database.child("NewApps").child("TukTuk").child("MetaData").removeEventListener(MetaDataListener);
        }

        // onPause may already have unregistered the receiver; unregisterReceiver then throws
        // IllegalArgumentException, which the catch absorbs.
        super.onDestroy();
        try{
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        }catch (Exception e){

        }

    }


    /**
     * Queries the Google services settings provider for android_id and returns it in hex, or null
     * when the provider returns no cursor, no row, fewer than two columns or a non-numeric value.
     * Each path closes the cursor before returning.
     */
    private static String getGsfAndroidId(Context context) {
        final Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
        final String ID_KEY = "android_id";
        final String[] params = { ID_KEY };
        final Cursor c = context.getContentResolver().query(URI, null, null,params, null);
        if( c == null || ( !c.moveToFirst() || c.getColumnCount() < 2 )) {
            if(c!=null && !c.isClosed())
                c.close();
            return null;
        }

        try {
            if(c!=null) {
                // Column 1 holds the decimal id; for example, "255" becomes "ff", and a negative
                // value such as "-1" becomes "ffffffffffffffff".
                String gsfId = Long.toHexString(Long.parseLong(c.getString(1)));
                if(!c.isClosed())
                    c.close();
                return gsfId;
            }
        } catch (NumberFormatException e) {
            if(!c.isClosed())
                c.close();
            return null;
        }
        return null;
    }



    // Get Display Dimensions
    public static int getScreenWidth(Activity activity) {
        // Both helpers return the size of the app's usable display area in pixels; the terms
        // dialog uses them for its full-screen layout.
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }
    public static int getScreenHeight(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.y;
    }




    // Device FCM Id
    private String getDeviceUserId(){
        // On the first run this returns "Default". The instance token arrives later, on the
        // success listener, and is only stored for later launches. The returned id therefore stays
        // "Default" for the rest of that session.
        final SharedPreferences userDetails = getSharedPreferences("D3rdS_User_Id", MODE_PRIVATE);
        // A token saved by an earlier launch is returned directly.
        RetrievedUserId = userDetails.getString("UserId","Default");

        if (RetrievedUserId.equals("Default")){
            // Registering with the activity ties the success listener to its lifecycle, so the
            // callback is dropped once the activity stops.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener( this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            RetrievedUserId = instanceIdResult.getToken();
                            userDetails.edit().putString("UserId",RetrievedUserId).apply();

                        }
                    });
        }



        return RetrievedUserId;
    }

    /**
     * replace removes whatever fragment sits in Home_Frame_Layout and adds the given one; commit
     * schedules the change rather than applying it at once.
     */
    private void setFragment(Fragment fragment){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.Home_Frame_Layout,fragment);
        transaction.commit();
    }

    private void setUserInfo(){
        try {


            FirebaseAuth mUser = FirebaseAuth.getInstance();
            FirebaseUser userObj = mUser.getCurrentUser();
            String Email = "";


            if (userObj != null) {
                // getEmail can return null; isEmpty then throws, and the catch below leaves
                // UserInfo unchanged.
                Email = userObj.getEmail();
                if (!Email.isEmpty()) {
                    Email = Email.replace('.', '@');
                    UserInfo.Email = Email;
                    UserInfo.getUserDetail(this, UserInfo.Email);
                }

            }
        }catch (Exception e){

        }
    }

    @Override
    public void onBackPressed() {
         // Back button is disabled on this activity.
    }

    @Override
    public void onStart(){
        super.onStart();

        // Repeats onCreate's online marking only when HomeWatcher.mReceiver is null and a real
        // user id is set.
        if (HomeWatcher.mReceiver == null && !User.UserId.equals("default")){
            // Last:Seen setting here
            Database.child("Users").child(User.UserId).child("LastSeen").setValue("online");
            SetUpLastSeenFunctionality.watchOnHome(this);
        }

        // Always generate new Random key.
        RandomStringUtility.RANDOM = RandomStringUtility.randomString(5);

        // When connected, this device's Searching and Waiting entries under its GSF id are
        // deleted, so a stranger search left open is dropped on return to Home.
        if (NetworkStateUtility.networkState == 1){
                    Database.child("Strangers").child("Searching").child(MyUserId).removeValue();
                    Database.child("Strangers").child("Waiting").child(MyUserId).removeValue();
        }
    }

    @Override
    public void onNetworkAvailable() {
        // Availability does not set networkState here; CheckInternetAsyncTask runs the check. Loss
        // sets it to 0 directly below.
        new CheckInternetAsyncTask(getApplicationContext()).execute();

    }

    @Override
    public void onNetworkUnavailable() {

        NetworkStateUtility.networkState = 0;
    }

    @Override
    public void onPause(){
        super.onPause();
        // The IronSource SDK is paused and resumed together with the activity.
        IronSource.onPause(this);

        try{
            // The receiver is detached while Home is in the background; onResume registers it
            // again.
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        }catch (Exception e){

        }

    }

    @Override
    public void onResume(){
        super.onResume();
        IronSource.onResume(this);


        // Re-attaches the listener and registers the receiver that onPause removed.
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));




    }



}
