/*
 * Shows the launch screen and decides, on a background thread, whether this start is a normal run,
 * a fresh install or an upgrade, by comparing a stored version code with a fixed one. When a
 * sign-in is needed, that thread blocks on a one-count latch while the main thread shows the
 * Google and anonymous sign-in cards. The latch is released by updateUI or firebaseAuthWithGoogle
 * once a Firebase sign-in succeeds. The thread then pauses briefly, opens Home and finishes. A
 * connectivity receiver shows or hides a no-connection banner only while that sign-in step is
 * pending.
 */
package com.sytarix.tuktuk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.sytarix.tuktuk.network.CheckInternetAsyncTask;
import com.sytarix.tuktuk.network.NetworkStateReceiver;
import com.sytarix.tuktuk.network.NetworkStateUtility;
import com.sytarix.tuktuk.sharedprefs.SP_User;
import com.sytarix.tuktuk.user.User;
import com.sytarix.tuktuk.utilities.AppInfo;
import com.sytarix.tuktuk.utilities.GeneralHelper;
import com.sytarix.tuktuk.utils.RandomNameGenerator;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ironsource.mediationsdk.IronSource;
import com.scottyab.rootbeer.RootBeer;

import java.util.concurrent.CountDownLatch;

/**
 * Implements the network listener so NetworkStateReceiver can call onNetworkAvailable and
 * onNetworkUnavailable on this activity.
 */
public class SplashScreen extends AppCompatActivity implements NetworkStateReceiver.NetworkStateReceiverListener {

    /**
     * Multiplier for the splash pause: with the value 1 the Splash thread sleeps 1500 * 1 = 1500
     * ms before opening Home.
     */
    private int SLEEP_TIMER = 1;
    private NetworkStateReceiver networkStateReceiver;
    private Button ContinueWithGoogle, ContinueAnonymously;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code passed to startActivityForResult in signIn and matched in onActivityResult, so
     * only the Google sign-in result is handled there.
     */
    private static final int RC_SIGN_IN = 2;
    private static final String TAG = "Splash Screen";
    private FirebaseAuth Auth;
    private ProgressBar ProgressBar;
    private TextView AppName, T_And_C;
    private Typeface AppNameFont;
    private LinearLayout NoInternetConnectionMessage;
    /**
     * Becomes true only when the device is flagged by deviceIsCorrupted and the current Firebase
     * user has no email; it forces startAuthentication even on an otherwise normal run.
     */
    private boolean GoForAuthentication = false;
    /**
     * Set when the GSF ID lookup fails; after a successful Google sign-in, the account email then
     * overwrites the stored UserId.
     */
    private boolean UseRealUserId = false;
    private DatabaseReference Database;
    /**
     * Latch created with count 1 in startAuthentication; the Splash thread waits on it, and a
     * successful sign-in counts it down. It stays null until startAuthentication runs, and the try
     * blocks around countDown catch the resulting exception.
     */
    private CountDownLatch Done;
    private CardView Card_Google, Card_Anonymous;
    /**
     * Set by checkFirstRun from deviceIsCorrupted; it selects which pair of click handlers
     * startAuthentication installs on the two buttons.
     */
    private boolean useOnlyGoogle = false;
    /**
     * Set true just before authentication starts; the network callbacks change the banner only
     * when it is true, so normal runs never show it.
     */
    private boolean InBetweenTheFirstRun;
    /**
     * Blocks a second sign-in from starting while one is in progress. Every button path sets it
     * before signing in, and onActivityResult and updateUI reset it, so the buttons can be used
     * again.
     */
    private boolean signInOptionChosen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        AppNameFont = Typeface.createFromAsset(getAssets(), "fonts/Aquatico-Regular.otf");
        AppName = findViewById(R.id.SS_APP_LOGO);
        AppName.setTypeface(AppNameFont);

        // Database root reference, used by checkFirstRun to write the new nickname on upgrade.
        Database = FirebaseDatabase.getInstance().getReference();
        Auth = FirebaseAuth.getInstance();

        // Registers for connectivity broadcasts so this activity's listener methods drive the
        // no-connection banner and NetworkStateUtility.
        networkStateReceiver = new NetworkStateReceiver(this);
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        NoInternetConnectionMessage = findViewById(R.id.SS_NO_INTERNET_CONNECTION);
        // Hidden at start; onNetworkUnavailable shows it only during the sign-in step.
        NoInternetConnectionMessage.setVisibility(View.INVISIBLE);

        ProgressBar = findViewById(R.id.SS_PROGRESS_BAR);
        ProgressBar.setVisibility(View.INVISIBLE);

        ContinueWithGoogle = findViewById(R.id.SS_SIGN_IN_WITH_GOOGLE);
        ContinueAnonymously = findViewById(R.id.SS_SIGN_IN_ANONYMOUSLY);

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // The client requests an ID token for the web client ID; firebaseAuthWithGoogle later
        // exchanges that token for a Firebase credential.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        Card_Google = findViewById(R.id.SS_CARD_1);
        Card_Anonymous = findViewById(R.id.SS_CARD_2);

        // Both sign-in cards start hidden and are made visible only by startAuthentication, so a
        // normal run shows just the logo and then moves to Home.
        Card_Google.setVisibility(View.GONE);
        Card_Anonymous.setVisibility(View.GONE);

        T_And_C = findViewById(R.id.SS_TERMS_AND_CONDITIONS);
        T_And_C.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the terms and privacy URL in an external app. Any failure, such as no app
                // being able to handle the intent, is swallowed and the tap does nothing.
                try {
                    Intent browse_t_c = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(AppInfo.TC_PrivacyPolicy));
                    startActivity(browse_t_c);
                } catch (Exception exception) {

                }
            }
        });

        // The first-run logic runs on its own thread because startAuthentication blocks on the
        // latch. Blocking the main thread instead would freeze the very buttons the user must tap
        // to release it.
        Splash RunSplash = new Splash();
        RunSplash.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns the display height in pixels from the window's default display; the terms dialogs
     * use it and getScreenWidth to fill the screen.
     */
    public static int getScreenHeight(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.y;
    }

    public static int getScreenWidth(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    /**
     * Background sequence: first-run check (which may block until sign-in completes), then the
     * timed pause, then Home.
     */
    private class Splash extends Thread {
        @Override
        public void run() {
            // Check if this is the first run of the app 
            checkFirstRun();

            try {
                // An interrupt during the pause is only logged; the thread still goes on to open
                // Home.
                sleep(1500 * SLEEP_TIMER);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Reached only after checkFirstRun returns, so when a sign-in was required, Home opens
            // only after the latch has been released.
            Intent intent = new Intent(SplashScreen.this, Home.class);
            startActivity(intent);
            // Finishing removes the splash from the back stack, so pressing back in Home does not
            // return here.
            finish();
        }
    }

    /**
     * Compares the saved version code with the fixed current value 5. Equal values mean a normal
     * run, -1 means no saved value, and a lower value means an upgrade. For example, a saved 3
     * takes the upgrade branch and a saved 5 returns early, unless re-authentication was forced. A
     * saved value above 5 matches no branch and is simply overwritten with 5.
     */
    private void checkFirstRun() {
        final String PREFS_NAME = "MyPrefsFile";
        final String PREF_VERSION_CODE_KEY = "version_code";
        final int DOESNT_EXIST = -1;

        // Get current version code
        int currentVersionCode = 5;

        // Get saved version code
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Returns -1 when the key has never been written, for example after a fresh install or
        // after the app's data was cleared.
        int savedVersionCode = prefs.getInt(PREF_VERSION_CODE_KEY, DOESNT_EXIST);

        // Check if the device is corrupted or not 
        if (deviceIsCorrupted()) {
            // A flagged device may only sign in with Google; the anonymous button then just shows
            // a message.
            useOnlyGoogle = true;

            // Records the current provider in the shared helper: "anonymous" for a signed-in user
            // without an email, the email itself, or "User is NULL".
            GeneralHelper.authProvider = getAuthProvider();
            if (GeneralHelper.authProvider.equals("anonymous")) {
                // An anonymous account on a flagged device must sign in again, here with Google
                // only.
                GoForAuthentication = true;
            }
        } else {
            useOnlyGoogle = false;
        }

        // Check for first run or upgrade
        if (currentVersionCode == savedVersionCode) {
            // This is just a normal run and we are logged in

            if (GoForAuthentication) {
                // Marks the sign-in step as pending, so network changes now toggle the banner.
                // startAuthentication does not return until a sign-in succeeds, and only then is
                // the version code written.
                InBetweenTheFirstRun = true;
                startAuthentication();
            } else if (!GoForAuthentication) {
                // Returns before the version code is written, which is harmless here because the
                // saved value already equals the current one.
                return;
            }
        } else if (savedVersionCode == DOESNT_EXIST) {
            // This is a new install (or the user cleared the shared preferences)

            InBetweenTheFirstRun = true;

            // Generate a new ID
            generateNewUserId();

            // Start the authentication process
            startAuthentication();
        } else if (currentVersionCode > savedVersionCode) {
            // This is an upgrade

            if (4 >= savedVersionCode) {
                // Get the saved user ID
                SP_User user = new SP_User(this);
                // Upgrade from version 4 or lower: the user gets a fresh random nickname, stored
                // both remotely and locally.
                String userId = user.loadUserId();

                String name = new RandomNameGenerator().getRandomName();

                // Skipped when SP_User returns "default"; otherwise the name goes under
                // Users/<userId>/Name in the database, then into SP_User and the static User
                // field.
                if (!userId.equals("default")) {
                    Database.child("Users").child(userId).child("Name").setValue(name);
                    user.setNickname(name);
                    User.Nickname = name;
                }
            }
        }

        // Update the shared preference.
        prefs.edit().putInt(PREF_VERSION_CODE_KEY, currentVersionCode).apply();
    }

    /**
     * With no user, this starts an anonymous Firebase sign-in. On success it releases the latch
     * and calls itself with the new user. On failure it calls itself with null again, so attempts
     * repeat until one succeeds. With an existing user it releases the latch at once without
     * signing in again.
     */
    public void updateUI(FirebaseUser user) {
        if (user == null) {
            Auth.signInAnonymously()
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                try {
                                    // Releases the Splash thread. The recursive call below counts
                                    // down again, which has no effect once the count is already
                                    // zero.
                                    Done.countDown();
                                } catch (Exception e) {
                                }
                                FirebaseUser user = Auth.getCurrentUser();
                                updateUI(user);
                            } else {
                                // Sign in failed, try again
                                updateUI(null);
                            }
                        }
                    });
        } else {
            try {
                Done.countDown();
            } catch (Exception e) {
            }

            // Clears the guard so the sign-in buttons would start a new attempt if tapped again.
            signInOptionChosen = false;
        }
    }

    /**
     * Shows the sign-in cards and blocks the calling thread until a sign-in succeeds. It must be
     * called off the main thread, because the wait below would otherwise stop the click handlers
     * from ever running. Each call replaces the latch with a new one of count 1.
     */
    public void startAuthentication() {
        Done = new CountDownLatch(1);

        // View changes and listener setup are posted to the main thread, because this method runs
        // on the Splash thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Card_Google.setVisibility(View.VISIBLE);
                Card_Anonymous.setVisibility(View.VISIBLE);

                // Flagged devices get a working Google button and an anonymous button that only
                // shows a toast. Other devices get working handlers on both buttons.
                if (useOnlyGoogle) {
                    // Google ONLY
                    ContinueWithGoogle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final SharedPreferences prefs = getSharedPreferences("TukTuk", Context.MODE_PRIVATE);
                            // The flag is stored as the string "true" or "false". With the default
                            // "false", the terms dialog appears on each tap until the user accepts
                            // once.
                            String isFirstDialogMessageShown = prefs.getString("MessageShown", "false");// first param is key, 2nd is default value

                            if (isFirstDialogMessageShown.equals("false")) {
                                final Dialog dialog = new Dialog(SplashScreen.this);
                                dialog.setContentView(R.layout.dialog_accept_terms);

                                Button ACCEPT = dialog.findViewById(R.id.DAT_ACCEPT);
                                ACCEPT.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Accepting records the flag, so later taps skip the
                                        // dialog and go straight to sign-in.
                                        prefs.edit().putString("MessageShown", "true").apply();
                                        dialog.dismiss();

                                        // Starts Google sign-in only if no other option is already
                                        // in progress.
                                        if (!signInOptionChosen) {
                                            signInOptionChosen = true;
                                            signIn();
                                        }
                                    }
                                });

                                Button CANCEL = dialog.findViewById(R.id.DAT_CANCEL);
                                CANCEL.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Cancel only closes the dialog and leaves the flag unset,
                                        // so the next tap shows the terms again.
                                        dialog.dismiss();
                                    }
                                });

                                TextView LINK = dialog.findViewById(R.id.DAT_LINK);
                                LINK.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            Intent browse_t_c = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(AppInfo.TC_PrivacyPolicy));
                                            startActivity(browse_t_c);
                                        } catch (Exception exception) {

                                        }
                                    }
                                });

                                // A transparent window background lets the dialog layout's own
                                // shape show through.
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.setCanceledOnTouchOutside(false);
                                // Taps outside do not close the dialog, but the back key still
                                // cancels it.
                                dialog.setCancelable(true);

                                dialog.show();
                                // The size is applied after show(). With the factor 1.00, a 1080 x
                                // 2340 display gives a 1080 x 2340 dialog.
                                dialog.getWindow().setLayout((int) (getScreenWidth(SplashScreen.this) * 1.00), (int) (getScreenHeight(SplashScreen.this) * 1.00));
                            } else {
                                if (!signInOptionChosen) {
                                    signInOptionChosen = true;
                                    signIn();
                                }
                            }
                        }
                    });

                    // On a flagged device, accepting the terms or tapping this button never signs
                    // in and never counts down the latch, so the Splash thread keeps waiting until
                    // the user chooses Google.
                    ContinueAnonymously.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final SharedPreferences prefs = getSharedPreferences("TukTuk", Context.MODE_PRIVATE);
                            String isFirstDialogMessageShown = prefs.getString("MessageShown", "false");// first param is key, 2nd is default value

                            if (isFirstDialogMessageShown.equals("false")) {
                                final Dialog dialog = new Dialog(SplashScreen.this);
                                dialog.setContentView(R.layout.dialog_accept_terms);

                                Button ACCEPT = dialog.findViewById(R.id.DAT_ACCEPT);
                                ACCEPT.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        prefs.edit().putString("MessageShown", "true").apply();
                                        dialog.dismiss();

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Anonymous sign in is not offered here
                                                if (!signInOptionChosen) {
                                                    // The message appears only when no Google sign-in is
                                                    // already in progress.
                                                    Toast.makeText(getBaseContext(), "Sorry an error occurred try Google sign in.", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                });

                                Button CANCEL = dialog.findViewById(R.id.DAT_CANCEL);
                                CANCEL.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                TextView LINK = dialog.findViewById(R.id.DAT_LINK);
                                LINK.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            Intent browse_t_c = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(AppInfo.TC_PrivacyPolicy));
                                            startActivity(browse_t_c);
                                        } catch (Exception exception) {

                                        }
                                    }
                                });

                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setCancelable(true);

                                dialog.show();
                                dialog.getWindow().setLayout((int) (getScreenWidth(SplashScreen.this) * 1.00), (int) (getScreenHeight(SplashScreen.this) * 1.00));
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Anonymous sign in is not offered here
                                        if (!signInOptionChosen) {
                                            Toast.makeText(getBaseContext(), "Sorry an error occurred try Google sign in.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Google and Anonymous
                    ContinueWithGoogle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final SharedPreferences prefs = getSharedPreferences("TukTuk", Context.MODE_PRIVATE);
                            String isFirstDialogMessageShown = prefs.getString("MessageShown", "false");// first param is key, 2nd is default value

                            if (isFirstDialogMessageShown.equals("false")) {
                                final Dialog dialog = new Dialog(SplashScreen.this);
                                dialog.setContentView(R.layout.dialog_accept_terms);

                                Button ACCEPT = dialog.findViewById(R.id.DAT_ACCEPT);
                                ACCEPT.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        prefs.edit().putString("MessageShown", "true").apply();
                                        dialog.dismiss();

                                        if (!signInOptionChosen) {
                                            signInOptionChosen = true;
                                            signIn();
                                        }
                                    }
                                });

                                Button CANCEL = dialog.findViewById(R.id.DAT_CANCEL);
                                CANCEL.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                TextView LINK = dialog.findViewById(R.id.DAT_LINK);
                                LINK.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            Intent browse_t_c = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(AppInfo.TC_PrivacyPolicy));
                                            startActivity(browse_t_c);
                                        } catch (Exception exception) {

                                        }
                                    }
                                });

                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setCancelable(true);

                                dialog.show();
                                dialog.getWindow().setLayout((int) (getScreenWidth(SplashScreen.this) * 1.00), (int) (getScreenHeight(SplashScreen.this) * 1.00));
                            } else {
                                if (!signInOptionChosen) {
                                    signInOptionChosen = true;
                                    signIn();
                                }
                            }
                        }
                    });

                    ContinueAnonymously.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final SharedPreferences prefs = getSharedPreferences("TukTuk", Context.MODE_PRIVATE);
                            String isFirstDialogMessageShown = prefs.getString("MessageShown", "false");// first param is key, 2nd is default value

                            if (isFirstDialogMessageShown.equals("false")) {
                                final Dialog dialog = new Dialog(SplashScreen.this);
                                dialog.setContentView(R.layout.dialog_accept_terms);

                                Button ACCEPT = dialog.findViewById(R.id.DAT_ACCEPT);
                                ACCEPT.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        prefs.edit().putString("MessageShown", "true").apply();
                                        dialog.dismiss();

                                        // Shows progress and hands the current Firebase user to
                                        // updateUI. An already signed-in user releases the latch
                                        // immediately; with no user, an anonymous sign-in starts.
                                        if (!signInOptionChosen) {
                                            signInOptionChosen = true;
                                            ProgressBar.setVisibility(View.VISIBLE);

                                            FirebaseUser currentUser = Auth.getCurrentUser();
                                            updateUI(currentUser);
                                        }
                                    }
                                });

                                Button CANCEL = dialog.findViewById(R.id.DAT_CANCEL);
                                CANCEL.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                TextView LINK = dialog.findViewById(R.id.DAT_LINK);
                                LINK.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            Intent browse_t_c = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(AppInfo.TC_PrivacyPolicy));
                                            startActivity(browse_t_c);
                                        } catch (Exception exception) {

                                        }
                                    }
                                });

                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setCancelable(true);

                                dialog.show();
                                dialog.getWindow().setLayout((int) (getScreenWidth(SplashScreen.this) * 1.00), (int) (getScreenHeight(SplashScreen.this) * 1.00));
                            } else {
                                // Same path as the accept handler above, taken once the terms were
                                // already accepted earlier.
                                if (!signInOptionChosen) {
                                    signInOptionChosen = true;
                                    ProgressBar.setVisibility(View.VISIBLE);

                                    FirebaseUser currentUser = Auth.getCurrentUser();
                                    updateUI(currentUser);
                                }
                            }
                        }
                    });
                }
            }
        });

        try {
            // Holds the Splash thread here until a successful sign-in counts the latch down. If
            // the thread is interrupted, the stack trace is printed and checkFirstRun continues,
            // so Home opens without a sign-in.
            Done.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void generateNewUserId() {
        // Setup sharedPreference to save the User ID.
        final String PREFS_NAME = "D3rdS_User_Id";
        // Stores "R~" followed by the GSF Android ID under UserId in this file.
        // firebaseAuthWithGoogle may later overwrite that key with the account email.
        SharedPreferences usr_prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Build the user id from the GSF Android ID
        String user_id = "R~" + UserDeviceInfo.getGsfAndroidId(this);

        // Store the new User ID in the SharedPreference
        usr_prefs.edit().putString("UserId", user_id).apply();
    }

    /**
     * Returns true when any of the four identifier lookups returns the "Error~404" marker, or when
     * RootBeer reports the device as rooted. As a side effect, a failed GSF lookup sets
     * UseRealUserId.
     */
    private boolean deviceIsCorrupted() {
        String GSF = UserDeviceInfo.getGsfAndroidId(SplashScreen.this);
        String HardwareSerialNumber = UserDeviceInfo.getHardwareSerialNumber(SplashScreen.this);
        String ip_V4 = UserDeviceInfo.getIPAddressIpv4(true);
        String ip_V6 = UserDeviceInfo.getIPAddressIpv6(false);

        if (GSF.equals("Error~404") ||
                HardwareSerialNumber.equals("Error~404") ||
                ip_V4.equals("Error~404") ||
                ip_V6.equals("Error~404")) {
            // Only a GSF failure switches the stored user ID to the Google email; the other three
            // failures just flag the device.
            if (GSF.equals("Error~404")) {
                UseRealUserId = true;
            }

            return true;
        } else {
            //RootBeer Variable Declaration
            RootBeer rootBeer = new RootBeer(SplashScreen.this);

            // Check if the device is rooted or not
            if (rootBeer.isRootedWithoutBusyBoxCheck()) {
                // The root check is reached only when all four lookups succeeded, because the
                // first branch returns before it.
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns "anonymous" when the current user's email is missing or empty, the email itself when it is not,
     * and "User is NULL" when no user is signed in. The result is stored in
     * GeneralHelper.authProvider.
     */
    private String getAuthProvider() {
        FirebaseAuth Auth = FirebaseAuth.getInstance();

        // getInstance is static, so calling it through the local instance still returns the
        // default FirebaseAuth; the local variable hides the field of the same name.
        FirebaseUser user = Auth.getInstance().getCurrentUser();
        if (user != null) {
            String email = user.getEmail();
            if (email == null || email.isEmpty()) {
                return "anonymous";
            } else {
                return email;
            }
        } else {
            // This value is not "anonymous", so a flagged device with no signed-in user is not
            // forced into re-authentication on a normal run.
            return "User is NULL";
        }
    }

    @Override
    public void onNetworkAvailable() {
        // Runs CheckInternetAsyncTask with the application context rather than the activity
        // context.
        new CheckInternetAsyncTask(getApplicationContext()).execute();

        // The banner is touched only while the sign-in step is pending, so a normal splash run
        // never shows or hides it.
        if (InBetweenTheFirstRun) {
            NoInternetConnectionMessage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNetworkUnavailable() {
        // The shared state drops to 0 on any connectivity loss, whether or not the sign-in step is
        // pending.
        NetworkStateUtility.networkState = 0;

        if (InBetweenTheFirstRun) {
            NoInternetConnectionMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering a receiver that onPause already removed throws IllegalArgumentException;
        // the empty catch absorbs it.
        try {
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        } catch (Exception exception) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Progress and the guard are reset before the result is read, so a cancelled or failed
        // account pick leaves the buttons usable for another try.
        ProgressBar.setVisibility(View.INVISIBLE);
        signInOptionChosen = false;

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                try {
                    // Any exception thrown while starting the Firebase exchange is swallowed,
                    // which leaves the user on the sign-in cards.
                    firebaseAuthWithGoogle(account);
                } catch (Exception e) {
                }
            } catch (ApiException e) {
                // Google Sign In failed, update UI appropriately
                Log.w(TAG, "Google sign in failed", e);
            }
        }
    }

    /**
     * Shows progress and opens the Google account picker. The result comes back to
     * onActivityResult under RC_SIGN_IN.
     */
    private void signIn() {
        ProgressBar.setVisibility(View.VISIBLE);

        // Start the action
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Turns the Google ID token into a Firebase credential, with no access token. Success releases
     * the Splash thread and may store the email as the user ID. Failure only shows a toast, and
     * the user can retry because onActivityResult already cleared the guard.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());

        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        Auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information

                            ProgressBar.setVisibility(View.INVISIBLE);

                            try {
                                Done.countDown();
                            } catch (Exception e) {
                            }

                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = Auth.getCurrentUser();
                            // Set only when the GSF lookup failed; the email replaces the "R~" ID
                            // that generateNewUserId wrote under the same key.
                            if (UseRealUserId) {
                                SharedPreferences usr_id_prefs = getSharedPreferences("D3rdS_User_Id", MODE_PRIVATE);
                                if (user != null) {
                                    usr_id_prefs.edit().putString("UserId", user.getEmail()).apply();
                                }
                            }
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            Toast.makeText(SplashScreen.this, "Authentication Failed", Toast.LENGTH_SHORT).show();
                        }
                        // Hides the progress bar whether the exchange succeeded or failed.
                        ProgressBar.setVisibility(View.INVISIBLE);
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Forwards the pause to the IronSource SDK, paired with IronSource.onResume in onResume.
        IronSource.onPause(this);

        // Stops listening while paused. Unregistering a receiver that is not registered throws,
        // and the empty catch absorbs that.
        try {
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        } catch (Exception exception) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IronSource.onResume(this);

        // Re-adds the listener and re-registers for connectivity broadcasts, undoing what onPause
        // removed.
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
