/*
 * Pairs this device with a random stranger through the Firebase Realtime Database, then opens
 * ChatWithStranger. onCreate starts a LookForStranger thread, which sets Status to "Wait" or
 * "Search". A waiter writes a node under Strangers/Waiting and listens to it. A searcher writes a
 * node under Strangers/Searching, then loops on a second thread: it reads the waiting list, tests
 * one entry at random, and claims a fresh, unclaimed one with fillIn. The claim writes a chat id
 * into the waiter's node, which both sides use to open the same chat, while a 60-second handler,
 * the buttons and onDestroy end the search and removeAllReferences deletes this device's node by
 * Status.
 */
package com.sytarix.tuktuk;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.sytarix.tuktuk.network.CheckInternetAsyncTask;
import com.sytarix.tuktuk.network.NetworkStateReceiver;
import com.sytarix.tuktuk.network.NetworkStateUtility;
import com.sytarix.tuktuk.utilities.ContinueInnerThread;
import com.sytarix.tuktuk.utilities.RandomStringUtility;
import com.sytarix.tuktuk.utilities.StrangerFinder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

public class LookingForAStranger extends AppCompatActivity implements NetworkStateReceiver.NetworkStateReceiverListener{

    /**
     * Count guards the chat launch: whichever path reaches it first raises it from 0 to 1, so a
     * later event on this screen starts no second chat. Counter is the 1-based position of a child
     * in the current scan of the waiting list.
     */
    private int Count = 0 , Counter;

    private ImageButton BackButton;
    private String MyUserId;
    private DatabaseReference Database;
    /**
     * The 1-based position of the waiter to test on the next pass of the search loop, compared
     * against Counter.
     */
    private int PickRandomChoice;
    private Random PickRandom;
    private Random Random;
    private String RetrievedUserId;
    /**
     * A value from 1 to 10; an odd value chooses "Wait", an even one "Search".
     */
    private int RandomChoice;
    /**
     * Done blocks the lookup thread until the count read is delivered; Second_Latch does the same
     * for each waiting-list read in the search loop.
     */
    private CountDownLatch Done;
    private CountDownLatch Second_Latch;
    /**
     * Set to "Stop" when a waiter is claimed; it is volatile because the main thread writes it
     * while the loop thread reads it in its exit test.
     */
    private volatile String Check = "Continue";
    /**
     * Counts from one read of Strangers, taken only when AlgorithmToFollow is 0; WaitingCount also
     * bounds the random pick in the search loop.
     */
    private long SearchingCount;
    private long WaitingCount;
    /**
     * "NotAssigned" until the lookup thread decides, then "Wait" or "Search"; the match listeners
     * and removeAllReferences branch on it.
     */
    private String Status;
    /**
     * Minute and second of the latest claim, the first part of the chat id that fillIn writes and
     * the searcher's Intent rebuilds.
     */
    private String currentDateandTime;
    private String CHAT_IDENTITY;
    /**
     * Server time at which this device's Searching node was created; it stays 0 until the
     * asynchronous read fills it in.
     */
    private long Time = 0;
    /**
     * Key of the waiter examined last; because waiters are keyed by their user id, it is both the
     * node fillIn claims and the STRANGER_ID sent to the chat.
     */
    private String PickedID;
    private boolean TheStrangerWaitingIsAlive = false;
    private Handler handler;
    private Thread thread;
    private ProgressBar ProgressBar;
    private Button StopWaiting;
    private int LoopCount;
    /**
     * 0 selects the role from the Searching and Waiting counts; any other value selects it by coin
     * flip and bounds the random pick in the search loop.
     */
    private int AlgorithmToFollow;
    /**
     * Kept so removeAllReferences can detach it from this device's Waiting node.
     */
    private ValueEventListener waitingValueEventListener;
    private IronSourceBannerLayout banner;
    private Random AnotherRandom;

    private AdView mAdView;

    private NetworkStateReceiver networkStateReceiver;

    /**
     * Claims the waiter at PickedID. It writes a chat id and our id into that waiter's node, in a
     * transaction, so only while no other searcher has claimed it; claimed then runs.
     */
    public void fillIn(final Runnable claimed){
        try {
            // Pattern "mm_ss" gives minutes and seconds, for example 07_42, so the chat id becomes
            // 07_42, then RandomStringUtility.RANDOM, then MyUserId.
            currentDateandTime = new SimpleDateFormat("mm_ss").format(new Date());
            DatabaseReference myReference = Database.child("Strangers").child("Waiting").child(PickedID);
            final Map<String, Object> UpDates = new HashMap<>();
            // The waiter's listener opens the chat only when both fields differ from "Default", so
            // a claim must set both.
            UpDates.put("FindMe", currentDateandTime + RandomStringUtility.RANDOM + MyUserId);
            UpDates.put("StrangerId", MyUserId);
            // The new value replaces the whole node, so the waiter's Created field is dropped. That
            // also makes the node fail the liveness check for other searchers.
            myReference.runTransaction(new Transaction.Handler() {
                @NonNull
                @Override
                public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                    // Firebase may call doTransaction more than once, first with locally cached
                    // data and again when the server value differs, so this test decides against
                    // the value that is actually committed.
                    Object waiter = currentData.getValue();
                    // A FindMe other than "Default" means another searcher already claimed this
                    // waiter, so the transaction aborts; a node with no value is not a Map and is
                    // written.
                    if (waiter instanceof Map && !"Default".equals(((Map<?, ?>) waiter).get("FindMe"))) {
                        return Transaction.abort();
                    }
                    currentData.setValue(UpDates);
                    return Transaction.success(currentData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    // On abort or error committed is false and claimed never runs; the caller has
                    // already stopped the loop, so nothing here retries.
                    if (committed) {
                        claimed.run();
                    }
                }
            });
        }catch (Exception e){

        }
    }

    /**
     * Runs off the main thread because it blocks on Done.await while the Firebase read is
     * delivered through a callback.
     */
    private class LookForStranger extends Thread{
        @Override
        public void run() {
            // Counts restart at 0, so a read that fails leaves both at 0, which selects "Wait"
            // below.
            WaitingCount = 0;
            SearchingCount = 0;
            LoopCount = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

            // With AlgorithmToFollow 0 the role balances the two lists: one read of Strangers
            // counts the children of Searching and of Waiting.
            if(AlgorithmToFollow == 0){
                Done = new CountDownLatch(1);
                Database.child("Strangers").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Only the keys "Searching" and "Waiting" set a count; any other child
                        // under Strangers is ignored.
                        for(DataSnapshot fromParent : dataSnapshot.getChildren()){
                            LoopCount++;
                            try{
                                String Index = fromParent.getKey();
                                if(Index.equals("Searching")){
                                    SearchingCount = fromParent.getChildrenCount();
                                }
                                if(Index.equals("Waiting")){
                                    WaitingCount = fromParent.getChildrenCount();
                                }
                            }catch (Exception e){

                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                        // Released only after the counts are set, so the check after Done.await
                        // sees them.
                        Done.countDown();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(LookingForAStranger.this, "Please try again later", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER,0,0);
                                toast.show();
                            }
                        });
                        Done.countDown();
                        // The latch is already open, so the thread goes on with both counts at 0
                        // and chooses "Wait"; the completion handler of that write then sees
                        // isFinishing and deletes the node again.
                        finish();
                    }

                });

                try {
                    // Blocks only this background thread until one of the two callbacks counts the
                    // latch down.
                    Done.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // More searchers than waiters, or none of either, means wait; more waiters means
                // search; equal nonzero counts fall to a coin flip. For example 3 searching and 1
                // waiting gives "Wait", 1 searching and 4 waiting gives "Search".
                if(SearchingCount >= WaitingCount) {
                    if(SearchingCount > WaitingCount || (SearchingCount == WaitingCount && WaitingCount == 0)){
                        Status = "Wait";
                    }else {
                        Random = new Random();
                        // nextInt(10) + 1 yields 1 to 10, five of them odd, so "Wait" and "Search"
                        // are equally likely.
                        RandomChoice = Random.nextInt(10) + 1;
                        if (RandomChoice % 2 != 0) {
                            Status = "Wait";
                        } else {
                            Status = "Search";
                        }
                    }
                }else{
                    Status = "Search";
                }

            }else{
                // A non-zero AlgorithmToFollow skips the count read and leaves both counts at 0,
                // choosing the role by the same coin flip.
                Random = new Random();
                RandomChoice = Random.nextInt(10) + 1;
                if (RandomChoice % 2 != 0) {
                    Status = "Wait";
                } else {
                    Status = "Search";
                }
            }
            if (Status.equals("Wait")) {
                    // The node is keyed by this device's id, so a searcher that picks it gets this
                    // id as PickedID.
                    DatabaseReference PutWaitingParameters = Database.child("Strangers").child("Waiting").child(MyUserId);
                    Map<String, Object> Updates = new HashMap<>();
                    // "Default" in both fields marks the waiter as unclaimed; searchers and
                    // fillIn's transaction test FindMe for it, and the server timestamp in Created
                    // feeds the liveness check.
                    Updates.put("FindMe", "Default");
                    Updates.put("StrangerId", "Default");
                    Updates.put("Created", ServerValue.TIMESTAMP);
                    // setValue replaces any earlier node stored under this id.
                    Task<Void> uploadTaskWaitingSearching = PutWaitingParameters.setValue(Updates);

                    uploadTaskWaitingSearching.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                    // A screen that closed before this write completed has already
                                    // cleaned up, so it takes its node back and listens to nothing.
                                    if (isFinishing()) {
                                        PutWaitingParameters.removeValue();
                                        return;
                                    }
                                    // The listener fires once with the current value and again on
                                    // every change; only a claim written by fillIn passes the test
                                    // below.
                                    waitingValueEventListener = Database.child("Strangers")
                                            .child("Waiting").child(MyUserId).addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            try {
                                                String findMePartialID = dataSnapshot.child("FindMe").getValue(String.class);
                                                String chatPartner = dataSnapshot.child("StrangerId").getValue(String.class);
                                                // A missing field gives null and equals throws,
                                                // which the catch below swallows, so that event is
                                                // ignored; the Status test keeps a listener from
                                                // acting once the role is no longer "Wait".
                                                if (! (findMePartialID.equals("Default")) && ! (chatPartner.equals("Default")) && Status.equals("Wait")) {
                                                    ProgressBar.setVisibility(View.GONE);
                                                    final String partnerId = chatPartner;
                                                    final String chatId = findMePartialID;
                                                    // The listener is detached and the node deleted
                                                    // before launching, so no other searcher can pick
                                                    // this waiter and the listener does not fire again.
                                                    removeAllReferences();
                                                    if (Count == 0) {
                                                        Count++;
                                                        Intent intent = new Intent(LookingForAStranger.this, ChatWithStranger.class);
                                                        // chatId is the FindMe string the searcher built,
                                                        // and partnerId its id, so both sides open the chat
                                                        // with the same ids.
                                                        intent.putExtra("CHAT_ID", chatId);
                                                        intent.putExtra("USER_ID", MyUserId);
                                                        intent.putExtra("STRANGER_ID", partnerId);
                                                        intent.putExtra("What_You_Were_Doing", "IWasWaiting");
                                                        intent.putExtra("CAME_FROM", "LOOKING_FOR_STRANGER");
                                                        intent.putExtra("PARTNER", "default");
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                }
                                            } catch (Exception e) {

                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                        }
                                    });
                                }

                        }
                    });

                //Making the thread to wait for the pair request and just waits.

            } else if (Status.equals("Search")) {

                // The Searching node announces this searcher and supplies its server creation
                // time; searchers read only the Waiting list.
                DatabaseReference PutSearchingParameters = Database.child("Strangers").child("Searching").child(MyUserId);

                Map<String, Object> Updates = new HashMap<>();
                Updates.put("Finding", "Default");
                // The timestamp is resolved on the server and read back afterward into Time, so
                // both ages in the liveness check use the server clock.
                Updates.put("Created", ServerValue.TIMESTAMP);
                Task<Void> uploadTaskWaitingSearching = PutSearchingParameters.setValue(Updates);

                uploadTaskWaitingSearching.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if(task.isSuccessful()) {
                            // The same for a screen that closed before the search could start.
                            if (isFinishing()) {
                                PutSearchingParameters.removeValue();
                                return;
                            }
                            //The current time
                            Database.child("Strangers").child("Searching").child(MyUserId).child("Created").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    try {
                                    // The Created value comes back as a number. If parsing fails,
                                    // Time stays 0 and no waiter passes the age check.
                                    Time = Long.parseLong(dataSnapshot.getValue().toString());
                                    }catch(Exception e){
                                        //Problem in getting time
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });

                            PickRandom = new Random();

                            // The flag is static and the loop below is a do-while, so a false
                            // value left from an earlier stop would end this loop after one pass
                            // unless it is reset here.
                            ContinueInnerThread.Continue = true;

                            // Stored in the field so the buttons, the timeout and a successful
                            // claim can interrupt it.
                            thread = new Thread(new Runnable() {
                                @Override
                                public void run () {
                                    // Each pass picks one position, reads the whole waiting list
                                    // once, blocks until that read is delivered, then repeats
                                    // until a claim or a stop.
                                    do {
                                        if(AlgorithmToFollow == 0) {
                                            // With no waiters counted, nextInt(1) + 1 is always 1,
                                            // so the first waiter that later appears is tested.
                                            // With WaitingCount 4 the pick lies in 1 to 4.
                                            if (WaitingCount == 0) {

                                                PickRandomChoice = PickRandom.nextInt((int) WaitingCount + 1) + 1;
                                            } else {

                                                PickRandomChoice = PickRandom.nextInt((int) WaitingCount) + 1;

                                            }
                                        }else{
                                            // With a non-zero AlgorithmToFollow, for example 5,
                                            // the pick lies in 1 to 5.
                                            PickRandomChoice = PickRandom.nextInt(AlgorithmToFollow) + 1;
                                        }
                                        // Reset on each pass because it counts positions in this
                                        // pass's snapshot only.
                                        Counter = 0;
                                        Second_Latch = new CountDownLatch(1);
                                        Database.child("Strangers").child("Waiting").addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                for (DataSnapshot fromParent : dataSnapshot.getChildren()) {
                                                    try {
                                                        Counter++;
                                                        Log.i("Counter", String.valueOf(Counter));
                                                        // Only the child at the picked position is examined;
                                                        // when the list has fewer children than the pick,
                                                        // none is examined and the pass ends without a test.
                                                        if (Counter == PickRandomChoice) {
                                                            PickedID = fromParent.getKey();
                                                            boolean StrangerWaiting = false;
                                                            try {
                                                                // A claimed node has no Created field, so toString
                                                                // on its null value throws and the outer catch marks
                                                                // the waiter as neither waiting nor alive.
                                                                String StrangerCreated = fromParent.child("Created").getValue().toString();
                                                                long StrangerWaitingCreated = Long.parseLong(StrangerCreated);
                                                                String Find = fromParent.child("FindMe").getValue(String.class);
                                                                if (Find != null && Find.equals("Default")) {
                                                                    StrangerWaiting = true;
                                                                }
                                                                try{
                                                                    Log.i("Time", String.valueOf(Time));
                                                                    Log.i("Stranger Waiting Time", String.valueOf(StrangerWaitingCreated));
                                                                    // A waiter counts as alive only if its Created time
                                                                    // is within 60000 ms of our own server time. For
                                                                    // example, with Time = 1,000,000 and the stranger
                                                                    // created at 950,000, the check is 1,010,000 >
                                                                    // 1,000,000, so the waiter is alive. Time is filled
                                                                    // in by an asynchronous read, and while it is still 0
                                                                    // no waiter counts as alive.
                                                                    if(Time != 0 && StrangerWaitingCreated+60000 > Time){
                                                                        TheStrangerWaitingIsAlive = true;
                                                                        Log.i("Case 1","True");
                                                                    }else{
                                                                        TheStrangerWaitingIsAlive = false;
                                                                        Log.i("Case 2","False");
                                                                    }

                                                                }catch(Exception e){ TheStrangerWaitingIsAlive = false;
                                                                    Log.i("Case 3","False");


                                                                }
                                                            } catch (Exception e) {
                                                                StrangerWaiting = false;
                                                                TheStrangerWaitingIsAlive = false;
                                                                Log.i("Case 3","False");
                                                            }
                                                            // A waiter qualifies only if its key is not this
                                                            // device's id, its node is fresh and its FindMe is
                                                            // still "Default".
                                                            if (! (PickedID.equals(MyUserId)) && TheStrangerWaitingIsAlive && StrangerWaiting) {
                                                                Log.i("Case","All Conditions Satisfied");
                                                                // A screen that was left claims no one.
                                                                if (Status.equals("Search") && !isFinishing()) {
                                                                    ProgressBar.setVisibility(View.GONE);
                                                                    // The interrupt wakes the loop thread if it is
                                                                    // blocked in Second_Latch.await; that throws
                                                                    // InterruptedException and clears the interrupt
                                                                    // flag, so Check and ContinueInnerThread.Continue
                                                                    // are what end the loop.
                                                                    thread.interrupt();
                                                                    ContinueInnerThread.Continue = false;
                                                                    Check = "Stop";
                                                                    // fillIn must run before the Intent below is built.
                                                                    // It sets currentDateandTime, and CHAT_ID is rebuilt
                                                                    // from that value, so both sides get the same chat
                                                                    // id. Writing to the picked waiter's node is what
                                                                    // fires that waiter's listener, which then opens the
                                                                    // chat as "IWasWaiting". The chat opens only once the
                                                                    // claim is ours; a waiter that another searcher took
                                                                    // first opens none, and the timeout ends the search.
                                                                    fillIn(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            removeAllReferences();
                                                                            if (Count == 0) {
                                                                                Count++;
                                                                                Intent intent = new Intent(LookingForAStranger.this, ChatWithStranger.class);
                                                                                intent.putExtra("CHAT_ID", currentDateandTime + RandomStringUtility.RANDOM + MyUserId);
                                                                                intent.putExtra("USER_ID", MyUserId);
                                                                                intent.putExtra("STRANGER_ID", PickedID);
                                                                                intent.putExtra("What_You_Were_Doing", "IWasSearching");
                                                                                intent.putExtra("CAME_FROM", "LOOKING_FOR_STRANGER");
                                                                                intent.putExtra("PARTNER", "default");
                                                                                startActivity(intent);
                                                                                finish();
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {

                                                    }

                                                }
                                                // Released after every scan, matched or not;
                                                // onCancelled also releases it, so a failed read
                                                // never leaves the loop blocked.
                                                Second_Latch.countDown();

                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                                Second_Latch.countDown();

                                            }
                                        });
                                        try {
                                            // Keeps the next pass from starting before this pass's
                                            // scan has finished.
                                            Second_Latch.await();

                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    } while (Check.equals("Continue") && !thread.isInterrupted() && ContinueInnerThread.Continue);

                                }
                            });
                            thread.start();
                        }
                    }
                });
            }
        }
    }

    /**
     * With the default back behavior the screen is already finishing; stopping the loop and
     * deleting this device's node happen in onDestroy.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_looking_for_astranger);

        mAdView = findViewById(R.id.Ad_LFAS);
        // Loads the banner ad at the top of the screen.
        AdRequest adRequest = new AdRequest.Builder().build();       mAdView.loadAd(adRequest);


        // From API 23 the status bar gets dark icons; on API 21 and 22 it is colored red instead,
        // which requires FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.BubblyRed));
        }

        // The receiver reports connectivity changes to onNetworkAvailable and
        // onNetworkUnavailable; onPause unregisters it and onResume registers it again.
        networkStateReceiver = new NetworkStateReceiver(LookingForAStranger.this);
        networkStateReceiver.addListener(LookingForAStranger.this);
        registerReceiver(networkStateReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        BackButton = findViewById(R.id.LFAS_Back_Btn);
        StopWaiting = findViewById(R.id.Stop_Waiting);
        ProgressBar = findViewById(R.id.LFAS_ProgressBar);
        // Root reference; every node this screen reads or writes lies under Strangers.
        Database = FirebaseDatabase.getInstance().getReference();
        // Read once here, so the role choice and the pick range stay fixed for this screen's
        // lifetime.
        AlgorithmToFollow = StrangerFinder.loopRound;
        // This id is the key of this device's Waiting or Searching node and the last part of any
        // chat id it builds.
        MyUserId = UserDeviceInfo.getGsfAndroidId(this);

        BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // thread is still null while this device waits or before the searching write
                // completes; the catch covers that, and the flag below still stops any loop.
                try {
                    if(thread.isAlive()){
                        thread.interrupt();
                    }
                }catch (Exception e){

                }
                ContinueInnerThread.Continue = false;
                finish();
            }
        });

        // Loads the light font from the app's assets for the stop button.
        Typeface Thinfont = Typeface.createFromAsset(getAssets(), "fonts/SFProText-Light.ttf");
        StopWaiting.setTypeface(Thinfont);

        StopWaiting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(thread.isAlive()){
                        thread.interrupt();
                    }
                }catch (Exception e){

                }
                ContinueInnerThread.Continue = false;
                finish();
            }
        });
        /*Handler*/
        //Message will be displayed if at the end of the time out no stranger was found

        handler = new Handler();
        // After 60000 ms without a match, the loop is stopped, this device's node is deleted so no
        // searcher can pick it, and the screen closes; onDestroy cancels this if the screen closes
        // first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Code to execute at the delay
                try{
                    if(thread.isAlive()){
                        thread.interrupt();
                    }
                }catch (Exception e){

                }
                ContinueInnerThread.Continue = false;
                Toast toast = Toast.makeText(LookingForAStranger.this, "Search Again", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
                removeAllReferences();
                finish();

            }
        }, 60000);
        // Set before the thread starts because onDestroy may call removeAllReferences before a
        // role is chosen; "NotAssigned" matches neither branch there, so nothing is deleted.
        Status = "NotAssigned";
        new LookForStranger().start();
    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        try {
            // Cancels the pending 60-second timeout, so it cannot show a toast or finish after the
            // screen is gone.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {

        }
        // The search loop exits once its current read completes and the condition is checked.
        ContinueInnerThread.Continue = false;
        try{
            // Unregistering a receiver that onPause has already unregistered throws
            // IllegalArgumentException, which this catch absorbs.
            networkStateReceiver.removeListener(LookingForAStranger.this);
            unregisterReceiver(networkStateReceiver);
        }catch (Exception e){

        }
        // Deletes this device's node for its role, so other devices no longer find it.
        removeAllReferences();
        ProgressBar.setVisibility(View.GONE);
    }
    @Override
    public void onNetworkAvailable() {
        //Check internet connectivity by ping
        new CheckInternetAsyncTask(getApplicationContext()).execute();
    }

    @Override
    public void onNetworkUnavailable() {
        // Records the offline state in the static NetworkStateUtility.networkState.
        NetworkStateUtility.networkState = 0;
    }

    @Override
    public void onPause() {

        // The banner is destroyed and IronSource paused while the screen is not visible; the
        // network receiver is removed here and added back in onResume.
        IronSource.destroyBanner(banner);
        super.onPause();
        IronSource.onPause(this);
        try{
            networkStateReceiver.removeListener(LookingForAStranger.this);
            unregisterReceiver(networkStateReceiver);

        }catch (Exception e){

        }
    }

    @Override
    public void onResume() {

        super.onResume();
        IronSource.onResume(this);

        // Re-attaches the network receiver that onPause removed.
        networkStateReceiver.addListener(LookingForAStranger.this);
        registerReceiver(networkStateReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onStart() {

        super.onStart();

    }

    /**
     * Deletes only this device's node for its current role and does nothing while Status is
     * "NotAssigned". For "Wait" the listener is detached before the node is deleted, so the
     * deletion is not delivered to it as a change.
     */
    public void removeAllReferences(){
        if(Status.equals("Wait")){
            try {


                Database.child("Strangers").child("Waiting").child(MyUserId).removeEventListener(waitingValueEventListener);
                Database.child("Strangers").child("Waiting").child(MyUserId).removeValue();

            }catch (Exception e){

            }
        }else if(Status.equals("Search")){
            try {
                // A searcher holds no listener on its own node, because its waiting-list reads are
                // single-value reads, so only the node is deleted.
                Database.child("Strangers").child("Searching").child(MyUserId).removeValue();
            }catch (Exception e){

            }
        }

    }


}
