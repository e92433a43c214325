/*
 * Posts a bot story to the global live feed at most once per configured period, with the database
 * coordinating clients. fireUpRobot chains asynchronous steps: it checks the app version against
 * MetaData's SupportedVersion, writes and reads back a server timestamp under a per-device Garbage
 * node to learn server time, then reads LastPost and Period from MetaData. When a post is due, a
 * transaction on LastPost lets one client claim the slot, and only the committing client calls
 * createPost, which picks a stored post and pushes it to LiveFeed/GlobalFeed. The static fields
 * carry values between these callbacks, and failures end the chain silently.
 */
package com.sytarix.tuktuk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sytarix.tuktuk.utilities.AppInfo;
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

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class TukTukRobot {

    /**
     * Minimum version, read from MetaData's SupportedVersion on each fireUpRobot call; the robot
     * runs only if currentVersion is at least this.
     */
    private static int leastSupportedVersion;
    /**
     * Read once when the class is initialised, so it stays fixed for the life of the process.
     */
    private static int currentVersion = AppInfo.getCurrentVersion();
    /**
     * Server time in milliseconds of the last bot post as read from MetaData; the transaction
     * falls back to it when it sees no current value.
     */
    private static long lastPost;
    /**
     * Minutes between bot posts, from MetaData's Period; it is converted to milliseconds where it
     * is compared.
     */
    private static int period;

    /**
     * Picks one stored post and pushes it as a new GlobalFeed entry, rereading MetaData so
     * FetchData, the number of numbered posts, is taken at posting time.
     */
    private static void createPost(Context context){

        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();

        databaseReference.child("TukTuk").child("Robot").child("MetaData").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                try{
                    // A missing FetchData makes getValue() null so toString() throws, and a
                    // non-numeric value fails parsing; both land in the catch below and nothing is
                    // posted. A negative count matches neither branch and also posts nothing.
                    int postCount = Integer.parseInt(snapshot.child("FetchData").getValue().toString());

                    // A count of zero posts the fixed entry p0, any other count one of p1..pN.
                    if(postCount ==0){

                        databaseReference.child("TukTuk").child("Robot").child("Data").child("Post").child("p0").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                try{
                                    String content = snapshot.child("Content").getValue(String.class);

                                    // push() builds a unique, time-ordered key on the client
                                    // without a round trip; that key then names the entry written
                                    // below.
                                    String pushId = databaseReference.child("LiveFeed").child("GlobalFeed").push().getKey();
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("Id","TukTuk~Bot");
                                    map.put("IpInfo","TukTuk~Bot");
                                    map.put("HardwareSerial","TukTuk~Bot");
                                    map.put("Device","TukTuk~Bot");
                                    map.put("Story",content);
                                    // Placeholder that the server replaces with its own clock in
                                    // milliseconds when the write lands, so entries carry server
                                    // time, not device time.
                                    map.put("TimeStamp",ServerValue.TIMESTAMP);
                                    map.put("PenName","TukTuk");
                                    map.put("Maker",context.getResources().getString(R.string.p2));

                                    // updateChildren writes just these keys under the new key; the
                                    // empty listener means a failed write goes unreported.
                                    databaseReference.child("LiveFeed").child("GlobalFeed").child(pushId).updateChildren(map, new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                        }
                                    });


                                }catch (Exception ignored){}
                            }
                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {}
                        });

                    }else if(postCount >0){

                        String index ;
                        Random random = new Random();
                        // Example: with postCount 3, nextInt(3) gives 0, 1 or 2, so index becomes
                        // p1, p2 or p3; p0 is never chosen in this branch.
                        int post = random.nextInt(postCount);
                        index = "p"+(post+1);

                        // Writes the same bot entry as the p0 branch; only the post that supplies
                        // Story differs.
                        databaseReference.child("TukTuk").child("Robot").child("Data").child("Post").child(index).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                try{
                                    String content = snapshot.child("Content").getValue(String.class);

                                    String pushId = databaseReference.child("LiveFeed").child("GlobalFeed").push().getKey();
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("Id","TukTuk~Bot");
                                    map.put("IpInfo","TukTuk~Bot");
                                    map.put("HardwareSerial","TukTuk~Bot");
                                    map.put("Device","TukTuk~Bot");
                                    map.put("Story",content);
                                    map.put("TimeStamp",ServerValue.TIMESTAMP);
                                    map.put("PenName","TukTuk");
                                    map.put("Maker",context.getResources().getString(R.string.p2));

                                    databaseReference.child("LiveFeed").child("GlobalFeed").child(pushId).updateChildren(map, new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                        }
                                    });



                                }catch (Exception ignored){}
                            }
                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {}
                        });
                    }

                }catch (Exception ignored){}
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });



    }

    /**
     * Entry point; the context supplies the device key and resources. Each stage starts inside the
     * previous stage's callback, so the order version check, timestamp write, read-back, MetaData
     * read, transaction is fixed.
     */
    public static void fireUpRobot(Context context){

        //Initializing Database

        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();

        // Checking the least supported version

        databaseReference.child("TukTuk").child("Robot").child("MetaData").addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                try{
                    // A missing or non-numeric SupportedVersion throws into the catch below and
                    // the robot stops for this call.
                    leastSupportedVersion = Integer.parseInt(snapshot.child("SupportedVersion").getValue().toString());

                    // Equal versions pass: current 12 against supported 12 runs, against 13 stops.
                    if(currentVersion >= leastSupportedVersion){

                        //Collecting Timestamp

                        databaseReference.child("Garbage").child("Robot").child(UserDeviceInfo.getGsfAndroidId(context)).setValue(ServerValue.TIMESTAMP).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Reading back the timestamp just written under this device's GSF
                                // id gives the server's current time, so the due check does not
                                // depend on the device clock. A failed write ends the chain here.
                                if(task.isSuccessful()){

                                    //Reading back the server generated Timestamp

                                    databaseReference.child("Garbage").child("Robot").child(UserDeviceInfo.getGsfAndroidId(context)).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                            try{

                                                // If the node is empty, getValue() is null and the
                                                // chain stops in the catch.
                                                long timeStamp = Long.parseLong(snapshot.getValue().toString());

                                                //Getting Meta Data

                                                databaseReference.child("TukTuk").child("Robot").child("MetaData").addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                        try{
                                                            lastPost = Long.parseLong(snapshot.child("LastPost").getValue().toString()); //Last Post
                                                            period = Integer.parseInt(snapshot.child("Period").getValue().toString()); //Period For Next Post
                                                            // The L suffix makes the final product long.
                                                            // Example: lastPost 1,000,000 and period 30 give
                                                            // 1,000,000 + 1,800,000, so a post is due once
                                                            // timeStamp reaches 2,800,000.
                                                            if(timeStamp >= (lastPost+(period *60*1000L))){

                                                                try{
                                                                    //Storing Timestamp in Firebase, in a transaction: a client
                                                                    //that stored a later LastPost since the read above wins, and
                                                                    //this one posts nothing
                                                                    databaseReference.child("TukTuk").child("Robot").child("MetaData").child("LastPost").runTransaction(new Transaction.Handler() {
                                                                        @NonNull
                                                                        @Override
                                                                        public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                                                                            // doTransaction can run more than once and may first
                                                                            // see a null local value before the server's; null
                                                                            // falls back to the lastPost read above.
                                                                            Object last = currentData.getValue();
                                                                            // Repeats the due test against the latest LastPost,
                                                                            // so if another client already moved it forward the
                                                                            // transaction aborts.
                                                                            if(timeStamp < (last == null ? lastPost : Long.parseLong(last.toString()))+(period *60*1000L))
                                                                                return Transaction.abort();
                                                                            // The claiming client stores its own server time as
                                                                            // the new LastPost, which starts the next period.
                                                                            currentData.setValue(timeStamp);
                                                                            return Transaction.success(currentData);
                                                                        }
                                                                        @Override
                                                                        public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot dataSnapshot) {
                                                                            // Only a committed claim posts; aborted or failed
                                                                            // transactions post nothing.
                                                                            if(committed)
                                                                                createPost(context);
                                                                        }
                                                                    });

                                                                }catch (Exception ignored){}

                                                            }
                                                            // Runs whether or not a post was due and does not
                                                            // wait for the transaction; if LastPost or Period
                                                            // failed to parse, the catch above skips it and the
                                                            // temporary node stays.
                                                            try{
                                                                //Removing the temporary Timestamp
                                                                databaseReference.child("Garbage").child("Robot").child(UserDeviceInfo.getGsfAndroidId(context)).removeValue();
                                                            }catch (Exception ignored){}

                                                        }catch (Exception ignored){}
                                                    }
                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError databaseError) {}
                                                });

                                            }catch (Exception ignored){}
                                        }
                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {}
                                    });

                                }
                            }
                        });
                    }
                }catch (Exception ignored){}
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });

    }


}
