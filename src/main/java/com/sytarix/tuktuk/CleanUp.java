/*
 * Purges expired data from the Firebase Realtime Database and Firebase Storage, at most once per
 * configured interval. doCleaning reads CleanUp/MetaData. It learns the current server time by
 * writing ServerValue.TIMESTAMP to a scratch child of Garbage/Cleaning and reading it back, and
 * goes on only if at least Interval minutes have passed since LastCleaning. It then reads
 * per-category lifetimes in minutes from CleanUp/LifeTime, starts every remove helper with that
 * server time, and stores the time as the new LastCleaning. Each helper reads its subtree once and
 * deletes entries older than their lifetime; most also delete entries whose timestamp is missing
 * or not a number. State passes between callbacks through static fields, and errors are swallowed.
 */
package com.sytarix.tuktuk;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class CleanUp {
    /**
     * Key of the RequestedChats child being examined; it is set before that child's timestamp is
     * parsed, so the catch branch can delete the same child when parsing fails.
     */
    private static String ReqChatId;
    /**
     * Same role for the Strangers/Searching child being examined in
     * removeSearchingStrangersGarbage.
     */
    private static String Skey;
    /**
     * Same role for the Strangers/Waiting child being examined in removeWaitingStrangersGarbage.
     */
    private static String Wkey;
    /**
     * Lifetimes in minutes read from CleanUp/LifeTime. The helpers turn them into milliseconds by
     * multiplying by 60 * 1000, so a stored 30 means 1,800,000 ms. The strangers value serves both
     * the Searching and the Waiting queue.
     */
    private static int chats;
    private static int posts;
    private static int receivedChats;
    private static int receivedChatsMessages;
    private static int strangers;
    private static int media;
    /**
     * Storage root used by removeOldMedia, which deletes files under Chats/<media key>/.
     */
    private static StorageReference Storage = FirebaseStorage.getInstance().getReference();
    /**
     * Root reference used by removeOldMedia to drop Media/Chats entries. The other methods fetch
     * their own reference, and removeBan and removeOldPost declare a local variable of the same
     * name that hides this one.
     */
    private static DatabaseReference Database = FirebaseDatabase.getInstance().getReference();


    /**
     * Epoch milliseconds of the last completed run. It is filled from CleanUp/MetaData at the
     * start of doCleaning, together with interval, the minimum gap in minutes between runs.
     */
    private static long lastCleaning;
    /**
     * Key of the Chats child being examined, set through setChatId so the catch branch in
     * removeChatGarbage can delete that child.
     */
    private static String ChatId;
    private static long interval;

    /**
     * Stores the key in ChatId and returns it; removeChatGarbage does not use the returned value.
     */
    static String setChatId(String s) {
        ChatId = s;
        return ChatId;
    }

    /**
     * Starts the whole callback chain asynchronously and returns at once. tempNode names the
     * scratch child under Garbage/Cleaning that holds the server timestamp; after a successful
     * read-back that child is removed whether or not cleaning runs. Nothing happens if the
     * MetaData read is cancelled.
     */
    public static void doCleaning(String tempNode) {

        // One reference shared by every nested listener below.
        DatabaseReference thisDatabase = FirebaseDatabase.getInstance().getReference();
        thisDatabase
                .child("CleanUp").child("MetaData")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        try {
                            // Both values must exist and be numeric. A missing child makes
                            // getValue() null, toString throws, and the outer catch ends the run
                            // before anything is written. Interval goes through Integer.parseInt,
                            // so it must be a whole number within int range.
                            lastCleaning = Long.parseLong(snapshot.child("LastCleaning").getValue().toString());
                            interval = Integer.parseInt(snapshot.child("Interval").getValue().toString());

                            // Write the server time to a temporary node, then read it back to get the current server time
                            thisDatabase.child("Garbage").child("Cleaning").child(tempNode)
                                    .setValue(ServerValue.TIMESTAMP)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // If the timestamp write fails, the scratch node is
                                            // neither read back nor removed, and no cleaning
                                            // happens.
                                            if (task.isSuccessful()) {

                                                thisDatabase.child("Garbage").child("Cleaning").child(tempNode).addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {


                                                        try {
                                                            // The database replaces ServerValue.TIMESTAMP with
                                                            // its own clock in epoch milliseconds, so every age
                                                            // check below compares against server time instead
                                                            // of the device clock.
                                                            long tempTime = Long.parseLong(snapshot.getValue().toString());


                                                            // Example: LastCleaning 1,000,000 and Interval 5
                                                            // give a threshold of 1,000,000 + 300,000 =
                                                            // 1,300,000. A server time of 1,299,999 skips
                                                            // cleaning, and 1,300,000 runs it.
                                                            if (tempTime >= lastCleaning + (interval * 60 * 1000)) {

                                                                // This read is only registered here; the code falls
                                                                // through at once to removing the scratch node.
                                                                // tempTime is a local copy, so that removal does not
                                                                // affect the run.
                                                                thisDatabase.child("CleanUp").child("LifeTime").addListenerForSingleValueEvent(new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(@NonNull DataSnapshot snapshot) {


                                                                        // All six children must be present and numeric. They
                                                                        // are kept in the static fields and also passed down
                                                                        // as arguments.
                                                                        chats = Integer.parseInt(snapshot.child("Chats").getValue().toString());
                                                                        posts = Integer.parseInt(snapshot.child("Posts").getValue().toString());
                                                                        receivedChats = Integer.parseInt(snapshot.child("ReceivedChats").getValue().toString());
                                                                        receivedChatsMessages = Integer.parseInt(snapshot.child("ReceivedChatsMessages").getValue().toString());
                                                                        strangers = Integer.parseInt(snapshot.child("Strangers").getValue().toString());
                                                                        media = Integer.parseInt(snapshot.child("Media").getValue().toString());


                                                                        // Each helper only registers a single read, so the
                                                                        // seven cleanups run concurrently. Their deletions
                                                                        // can finish in any order, including after
                                                                        // LastCleaning below is written.
                                                                        removeBan(tempTime);
                                                                        removeOldPost(tempTime, posts);

                                                                        removeChatGarbage(tempTime, chats);
                                                                        // Requested chats get two lifetimes: one for the
                                                                        // whole entry and one for its Messages subtree
                                                                        // alone.
                                                                        removeRequestedChatGarbage(tempTime, receivedChats, receivedChatsMessages);
                                                                        removeSearchingStrangersGarbage(tempTime, strangers);
                                                                        removeWaitingStrangersGarbage(tempTime, strangers);


                                                                        removeOldMedia(tempTime, media);


                                                                        try {
                                                                            // Writing this run's server time starts the next
                                                                            // Interval window from it; the write is issued
                                                                            // without waiting for the helpers.
                                                                            thisDatabase
                                                                                    .child("CleanUp").child("MetaData")
                                                                                    .child("LastCleaning").setValue(tempTime);
                                                                        } catch (Exception ignored1) {

                                                                        }


                                                                    }

                                                                    @Override
                                                                    public void onCancelled(@NonNull DatabaseError error) {
                                                                    }
                                                                });
                                                            }


                                                            // Runs after every successful read-back, whether or
                                                            // not the interval had elapsed, so each call leaves
                                                            // no scratch child behind.
                                                            thisDatabase
                                                                    .child("Garbage")
                                                                    .child("Cleaning")
                                                                    .child(tempNode)
                                                                    .removeValue();


                                                        } catch (Exception ignored) {

                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError error) {

                                                    }
                                                });

                                            }
                                        }
                                    });

                        } catch (Exception ignored1) {

                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });


    }


    /**
     * Lifts timed suspensions. A SuspendedUsers child is considered when its Ban is anything other
     * than "false" (a missing Ban included) and its Term is not "Permanent". For such a child the
     * expiry is Created plus the term length, and Ban is set to "false" once the server time
     * reaches it. A child that throws is skipped.
     */
    private static void removeBan(long tempTime) {
        DatabaseReference Database = FirebaseDatabase.getInstance().getReference();
        Database.child("SuspendedUsers").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot dss : snapshot.getChildren()) {

                    try {
                        String ban = dss.child("Ban").getValue(String.class);
                        String term = dss.child("Term").getValue(String.class);

                        if (!"false".equals(ban) && !"Permanent".equals(term)) {

                            String uid = dss.getKey();
                            // A missing or non-numeric Created leaves this at 0, so the expiry is
                            // treated as long past and the ban is lifted on this run.
                            long bannedTime = 0L;
                            try {
                                bannedTime = Long.parseLong(dss.child("Created").getValue().toString());
                            } catch (Exception ignored) {

                            }


                            // Ban length in hours
                            int banHours = 1;

                            // A Term not matched by this chain, a missing one included, keeps the
                            // 1-hour default. For example, "3Days" becomes 72 hours and "1Month"
                            // becomes 720 (30 days).
                            if ("1Hour".equals(term)) {
                                banHours = 1;
                            } else if ("6Hours".equals(term)) {
                                banHours = 6;
                            } else if ("24Hours".equals(term)) {
                                banHours = 24;
                            } else if ("3Days".equals(term)) {
                                banHours = 72;
                            } else if ("7Days".equals(term)) {
                                banHours = 168;
                            } else if ("1Month".equals(term)) {
                                banHours = 720;
                            }

                            // The 60L keeps the product in long arithmetic. Example: Created
                            // 10,000,000 with "6Hours" gives 6 * 3,600,000 = 21,600,000, so the
                            // ban lifts once server time reaches 31,600,000.
                            if (tempTime >= (bannedTime + (banHours * 60L * 60 * 1000))) {
                                // Only Ban changes; Term and Created stay, and later runs skip
                                // this child through the "false" check.
                                FirebaseDatabase.getInstance().getReference()
                                        .child("SuspendedUsers")
                                        .child(uid)
                                        .child("Ban")
                                        .setValue("false");
                            }

                        }
                    } catch (Exception ignored) {

                    }


                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Deletes whole Chats children whose MetaData/Created is more than chats minutes before the
     * server time. Any child whose Created is missing or not a number is deleted too.
     */
    private static void removeChatGarbage(long tempTime, long chats) {
        FirebaseDatabase.getInstance()
                .getReference()
                .child("Chats")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for (DataSnapshot dss : snapshot.getChildren()) {

                            try {
                                setChatId(dss.getKey());
                                long realTime = Long.parseLong(dss.child("MetaData").child("Created").getValue().toString());
                                // The check is strictly older than the cutoff. Example: server
                                // time 10,000,000 and chats 60 give a cutoff of 10,000,000 -
                                // 3,600,000 = 6,400,000, so Created 6,399,999 is deleted and
                                // 6,400,000 is kept.
                                if (realTime < tempTime - (chats * 60 * 1000)) {

                                    try {
                                        FirebaseDatabase.getInstance().getReference()
                                                .child("Chats")
                                                .child(ChatId)
                                                .removeValue();
                                    } catch (Exception ignored) {

                                    }
                                }
                            } catch (Exception ignored) {
                                // Reached when Created is missing or non-numeric; the chat is
                                // removed as if expired, using the ChatId set at the top of this
                                // iteration.
                                FirebaseDatabase.getInstance().getReference()
                                        .child("Chats")
                                        .child(ChatId)
                                        .removeValue();
                            }


                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });


    }

    /**
     * Handles each Media/Chats child whose MetaData/Created is at least mediaInterval minutes old.
     * It deletes every Storage file listed under the child's Data entries, then removes the
     * database child. A child whose Created is missing or unparseable takes the catch branch,
     * which does the same deletions without any age check.
     */
    private static void removeOldMedia(long tempTime, final long mediaInterval) {
        FirebaseDatabase.getInstance()
                .getReference()
                .child("Media")
                .child("Chats")
                .addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        try {
                            for (DataSnapshot dss : snapshot.getChildren()) {

                                final String key = dss.getKey();


                                // Children with a null key are left alone.
                                if (key != null) {

                                    try {
                                        StorageReference chatStorage;

                                        long realTime = Long.parseLong(dss.child("MetaData").child("Created").getValue().toString());
                                        // The comparison is inclusive. Example: Created 1,000 and
                                        // mediaInterval 10 give 1,000 + 600,000 = 601,000; the
                                        // media is purged once server time reaches 601,000.
                                        if (tempTime >= (realTime + (mediaInterval * 60 * 1000))) {


                                            for (DataSnapshot mediaRootkey : dss.child("Data").getChildren()) {

                                                final String metaDataCode = mediaRootkey.getKey();
                                                // Each Data child's key joined with its string value
                                                // forms the file name under Chats/<key>/. For
                                                // example, a key "k1" with value ".png" names the
                                                // file k1.png.
                                                final String extension = mediaRootkey.getValue(String.class);

                                                chatStorage = Storage.child("Chats").child(key);

                                                try {

                                                    // Both listeners are empty, so the outcome of each
                                                    // delete is not observed.
                                                    chatStorage.child(metaDataCode + extension).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void unused) {

                                                        }
                                                    }).addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {

                                                        }
                                                    });

                                                } catch (Exception ignored) {

                                                }
                                            }

                                            // Issued right after the file deletes are started,
                                            // without waiting for them to finish.
                                            Database.child("Media").child("Chats")
                                                    .child(key)
                                                    .removeValue();

                                        }


                                    } catch (Exception ignored) {
                                        // Same deletions as the expired branch, applied when
                                        // anything in the try throws, such as a missing or
                                        // non-numeric Created.
                                        StorageReference chatStorage;


                                        for (DataSnapshot mediaRootkey : dss.child("Data").getChildren()) {

                                            final String metaDataCode = mediaRootkey.getKey();
                                            final String extension = mediaRootkey.getValue(String.class);

                                            chatStorage = Storage.child("Chats").child(key);

                                            try {

                                                chatStorage.child(metaDataCode + extension).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void unused) {

                                                    }
                                                }).addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {

                                                    }
                                                });

                                            } catch (Exception ignored1) {

                                            }
                                        }

                                        Database.child("Media").child("Chats")
                                                .child(key)
                                                .removeValue();

                                    }

                                }


                            }
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

    }

    /**
     * Removes LiveFeed/GlobalFeed posts whose TimeStamp is at least posts minutes older than the
     * server time. A post whose TimeStamp is missing or not a number is kept, since the catch does
     * nothing.
     */
    private static void removeOldPost(long tempTime, long posts) {
        DatabaseReference Database, Root;
        Database = FirebaseDatabase.getInstance().getReference();
        Root = Database.child("LiveFeed").child("GlobalFeed");


        Root.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot dss : snapshot.getChildren()) {
                    try {
                        String postKey = dss.getKey();
                        long timePosted = Long.parseLong(dss.child("TimeStamp").getValue().toString());
                        // Example: TimeStamp 5,000,000 and posts 1,440 give 5,000,000 + 86,400,000
                        // = 91,400,000, the first server time at which the post is removed.
                        if (tempTime >= timePosted + (posts * 60 * 1000)) {
                            FirebaseDatabase.getInstance()
                                    .getReference()
                                    .child("LiveFeed").child("GlobalFeed").child(postKey)
                                    .removeValue();

                        }
                    } catch (Exception ignored) {

                    }

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Handles RequestedChats in two tiers by age. Within chats minutes the entry stays, but its
     * Messages child is removed once it is older than messages minutes. Beyond chats minutes the
     * whole entry is removed, as is any entry with a missing or non-numeric Created.
     */
    private static void removeRequestedChatGarbage(long tempTime, long chats, long messages) {
        FirebaseDatabase.getInstance()
                .getReference()
                .child("RequestedChats")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for (DataSnapshot dss : snapshot.getChildren()) {

                            try {
                                ReqChatId = dss.getKey();
                                long realTime = Long.parseLong(dss.child("MetaData").child("Created").getValue().toString());
                                // Example with chats 60 and messages 30: an entry 20 minutes old
                                // is untouched, one 45 minutes old loses Messages, and one 70
                                // minutes old is removed entirely. If messages is not below chats,
                                // the inner test can never pass, so only the whole-entry rule
                                // applies.
                                if (realTime >= tempTime - (chats * 60 * 1000)) {
                                    if (realTime < (tempTime - (messages * 60 * 1000))) {
                                        try {
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child("RequestedChats")
                                                    .child(ReqChatId)
                                                    .child("Messages")
                                                    .removeValue();
                                        } catch (Exception ignored) {

                                        }

                                    }
                                } else {

                                    try {
                                        FirebaseDatabase.getInstance().getReference()
                                                .child("RequestedChats")
                                                .child(ReqChatId)
                                                .removeValue();
                                    } catch (Exception ignored) {

                                    }
                                }
                            } catch (Exception ignored) {
                                // A parse failure removes the whole entry, keyed by the ReqChatId
                                // set at the top of this iteration.
                                FirebaseDatabase.getInstance().getReference()
                                        .child("RequestedChats")
                                        .child(ReqChatId)
                                        .removeValue();
                            }

                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });


    }

    /**
     * Removes Strangers/Searching children whose Created is at least strangers minutes before the
     * server time, or whose Created is missing or not a number.
     */
    private static void removeSearchingStrangersGarbage(long tempTime, long strangers) {
        FirebaseDatabase.getInstance()
                .getReference()
                .child("Strangers").child("Searching")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {


                        for (DataSnapshot dss : snapshot.getChildren()) {
                            try {
                                Skey = dss.getKey();
                                long realTime = Long.parseLong(dss.child("Created").getValue().toString());
                                // Example: Created 2,000,000 and strangers 15 give 2,000,000 +
                                // 900,000 = 2,900,000, the first server time at which the child is
                                // removed.
                                if (tempTime >= realTime + (strangers * 60 * 1000)) {

                                    FirebaseDatabase.getInstance()
                                            .getReference()
                                            .child("Strangers").child("Searching")
                                            .child(Skey)
                                            .removeValue();


                                }
                            } catch (Exception ignored) {
                                FirebaseDatabase.getInstance()
                                        .getReference()
                                        .child("Strangers").child("Searching")
                                        .child(Skey)
                                        .removeValue();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

    }

    /**
     * Same rule as removeSearchingStrangersGarbage, applied to Strangers/Waiting with the same
     * strangers lifetime.
     */
    private static void removeWaitingStrangersGarbage(long tempTime, long strangers) {
        FirebaseDatabase.getInstance()
                .getReference()
                .child("Strangers").child("Waiting")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {


                        for (DataSnapshot dss : snapshot.getChildren()) {
                            try {
                                Wkey = dss.getKey();
                                long realTime = Long.parseLong(dss.child("Created").getValue().toString());
                                if (tempTime >= realTime + (strangers * 60 * 1000)) {
                                    FirebaseDatabase.getInstance()
                                            .getReference()
                                            .child("Strangers").child("Waiting")
                                            .child(Wkey)
                                            .removeValue();
                                }
                            } catch (Exception ignored) {
                                // A parse failure removes the child under the key stored in Wkey
                                // at the top of this iteration.
                                FirebaseDatabase.getInstance()
                                        .getReference()
                                        .child("Strangers").child("Waiting")
                                        .child(Wkey)
                                        .removeValue();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

    }

}
