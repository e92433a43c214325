/*
 * Applies queued updates to the live feed held in the parallel static lists of ArrayListLiveFeed.
 * ChangedKeyList holds post keys whose like, report and chat-request data must be re-read from the
 * realtime database, and RemovedKeyList holds keys whose rows must be dropped. Both passes leave a
 * row alone while LiveFeedMadeUtility.canModify is false, so its key stays queued for a later
 * call. synchronizeChanges first refreshes this device's id, which its asynchronous callbacks read
 * to set the liked and reported flags. After each row update or removal, the given LiveFeedAdapter
 * is told to redraw.
 */
package com.sytarix.tuktuk;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.sytarix.tuktuk.utilities.LiveFeedMadeUtility;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class KeepLiveFeedSynchronized {

    /**
     * Static queues shared with the rest of the app. Their entries are post keys matched against
     * ArrayListLiveFeed.KeyList, and a key leaves its queue only when the methods below have
     * handled it.
     */
    public static ArrayList<String> ChangedKeyList = new ArrayList<>();
    public static ArrayList<String> RemovedKeyList = new ArrayList<>();

    /**
     * Reassigned on every synchronizeChanges call, and null when the id cannot be read.
     */
    private static String GSF_ID;
    private static String YES = "Y";


    static String getGsfId() {
        return GSF_ID;
    }


    /**
     * Queries the content provider for the "android_id" row and converts its second column from a
     * decimal number to lowercase hex. For example, "255" gives "ff", and a negative value gives
     * its 16-digit two's-complement form. It returns null when the cursor is null, empty or has
     * fewer than two columns, or when the value is not a decimal long. The finally block closes
     * the cursor on every path.
     */
    private static String getGsfAndroidId(Context context) {
        String GSF_URI = "content://com.google.android.gsf.gservices";
        String ID_KEY = "android_id";

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse(GSF_URI), null, null, new String[]{ID_KEY}, null);
            if (cursor != null && (!cursor.moveToFirst() || cursor.getColumnCount() < 2))
                return null;
            try {
                if (cursor != null) {
                    return Long.toHexString(Long.parseLong(cursor.getString(1)));
                }
            } catch (NumberFormatException e) {
                return null;
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }


    public static void synchronizeChanges(final LiveFeedAdapter liveFeedAdapter, Context context) {
        Log.i("SPECIAL", "Method Synchronize Changes " + "Called : Total items - " + ChangedKeyList.size());
        // Read once per call, before any listener is registered, so every callback from this pass
        // sees the same id through getGsfId.
        GSF_ID = getGsfAndroidId(context);
        // Each queued key is read once. It leaves the queue in a successful callback, when
        // registering the listener throws, or when it has no row to update.
        for (final String key : new ArrayList<>(ChangedKeyList)) {
            if (ArrayListLiveFeed.KeyList.indexOf(key) > -1) {
                try {
                    // Reads LiveFeed/GlobalFeed/<key> once. A single-value listener detaches after
                    // it fires, so it does not keep firing on later changes to the post.
                    FirebaseDatabase.getInstance().getReference().child("LiveFeed").child("GlobalFeed").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // When canModify is false, nothing is written and the key stays queued
                            // for a later call. Removals replayed meanwhile move the rows, so the row
                            // is looked up when the data arrives.
                            int index = ArrayListLiveFeed.KeyList.indexOf(key);
                            if (LiveFeedMadeUtility.canModify && index > -1) {
                                DataSnapshot likesSnap = dataSnapshot.child("Likes");
                                // Like and report counts are the number of child entries, stored
                                // as decimal strings; for example, three entries under Likes give
                                // "3".
                                String likesString = String.valueOf(likesSnap.getChildrenCount());
                                DataSnapshot reportsSnap = dataSnapshot.child("Reports");
                                String reportsString = String.valueOf(reportsSnap.getChildrenCount());
                                DataSnapshot chatRequestSnap = dataSnapshot.child("ChatRequest");
                                long chatRequest = chatRequestSnap.getChildrenCount();
                                // "Y" under this device's id in Likes means it liked the post. Any
                                // other value, no value, or no id on this device counts as not
                                // liked. Reports uses the same rule.
                                if (getGsfId() != null && YES.equals(dataSnapshot.child("Likes").child(getGsfId()).getValue(String.class))) {
                                    ArrayListLiveFeed.LikedList.set(index, "true");
                                } else {
                                    ArrayListLiveFeed.LikedList.set(index, "false");
                                }
                                if (getGsfId() != null && YES.equals(dataSnapshot.child("Reports").child(getGsfId()).getValue(String.class))) {
                                    ArrayListLiveFeed.ReportedList.set(index, "true");
                                } else {
                                    ArrayListLiveFeed.ReportedList.set(index, "false");
                                }
                                // Any chat request entry marks the post "true", and none gives
                                // "false".
                                if (chatRequest == 0) {
                                    ArrayListLiveFeed.ChatRequestList.set(index, "false");
                                } else {
                                    ArrayListLiveFeed.ChatRequestList.set(index, "true");
                                }
                                ArrayListLiveFeed.LikesList.set(index, likesString);
                                ArrayListLiveFeed.ReportsList.set(index, reportsString);
                                liveFeedAdapter.notifyDataSetChanged();
                                ChangedKeyList.remove(key);
                                Log.i("SPECIAL", "Method Synchronize Changes " + "Successfully Ran");
                            } else {
                                Log.i("SPECIAL", "Method Synchronize Changes " + "Interrupted");
                            }
                        }

                        // A cancelled read leaves the key queued, so the next call tries it again.
                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            // Do Nothing
                        }
                    });
                } catch (Exception e) {
                    ChangedKeyList.remove(key);
                }
            } else {
                ChangedKeyList.remove(key);
            }
        }
    }


    public static void synchronizeRemoval(LiveFeedAdapter liveFeedAdapter) {
        Log.i("SPECIAL", "Method Synchronize Removal " + "Called : Total items - " + RemovedKeyList.size());
        // Iterates over a copy because keys are removed from RemovedKeyList inside the loop, and
        // removing from the list being iterated would throw ConcurrentModificationException.
        for (String key : new ArrayList<>(RemovedKeyList)) {
            int index = -1;
            // If the lookup throws, index stays -1 and the key is dropped as if its row were gone.
            try {
                index = ArrayListLiveFeed.KeyList.indexOf(key);
            } catch (Exception e) {
                // Do Nothing
            }
            if (index > -1) {
                if (LiveFeedMadeUtility.canModify) {
                    // All eleven parallel lists lose the same index, which keeps them aligned.
                    // Dropping the index from only some of them would put later rows out of step
                    // with their keys.
                    ArrayListLiveFeed.KeyList.remove(index);
                    ArrayListLiveFeed.StoryList.remove(index);
                    ArrayListLiveFeed.TimeStampList.remove(index);
                    ArrayListLiveFeed.PenNameList.remove(index);
                    ArrayListLiveFeed.MakerList.remove(index);
                    ArrayListLiveFeed.LikesList.remove(index);
                    ArrayListLiveFeed.ReportsList.remove(index);
                    ArrayListLiveFeed.LikedList.remove(index);
                    ArrayListLiveFeed.ReportedList.remove(index);
                    ArrayListLiveFeed.ChatRequestList.remove(index);
                    ArrayListLiveFeed.GifUrlList.remove(index);
                    liveFeedAdapter.notifyDataSetChanged();
                    RemovedKeyList.remove(key);
                    Log.i("SPECIAL", "Method Synchronize Removal " + "Successfully Ran");
                } else {
                    Log.i("SPECIAL", "Method Synchronize Removal " + "Interrupted");
                    // Returning ends the whole pass, so this key and every later key stay queued
                    // for the next call. Rows removed earlier in this pass are already gone, and
                    // the adapter has been notified.
                    return;
                }
            } else {
                // The row is already gone, so there is nothing left to remove.
                RemovedKeyList.remove(key);
            }
        }
    }

}
