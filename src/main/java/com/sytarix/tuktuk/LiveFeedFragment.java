/*
 * Shows a scrolling feed of stories held in the static parallel lists of ArrayListLiveFeed, fills
 * it from the LiveFeed/GlobalFeed node of a Firebase Realtime Database, and pages older stories in
 * on demand. onCreateView builds the view, the floating button and the adapter, then calls
 * setAdapter, which attaches two child listeners: one on the newest 10 children that appends new
 * stories, and one on the whole node that applies like, report, chat-request and removal updates
 * to rows already loaded. When more stories are asked for, the load-more callback puts a null row
 * at index 0 of every list, waits 1500 ms, reads the page of keys up to the oldest loaded key, and
 * replaces the null row with that page. While a page loads, canModify is false, so the whole-node
 * listener queues keys in KeepLiveFeedSynchronized instead of editing rows, and the queues are
 * replayed once loading ends. The device ID from getGsfAndroidId decides whether each story is
 * marked as liked or reported by this device.
 */
package com.sytarix.tuktuk;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarix.tuktuk.Interfaces.ILoadMoreStories;
import com.sytarix.tuktuk.network.NetworkStateUtility;
import com.sytarix.tuktuk.utilities.AppInfo;
import com.sytarix.tuktuk.utilities.GatherThings;
import com.sytarix.tuktuk.utilities.LiveFeedMadeUtility;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class LiveFeedFragment extends Fragment
{
    /**
     * Root reference of the database; every query below is built from it through
     * LiveFeed/GlobalFeed.
     */
    private DatabaseReference Database;
    private FloatingActionButton FButton;
    private RecyclerView RecyclerView;
    /**
     * Adapter over the shared lists. The listeners read this field when they fire, not when they
     * are made, so after the view is made again on the same instance they notify the newest
     * adapter.
     */
    private LiveFeedAdapter liveFeedAdapter;
    /**
     * Kept as a field so a loaded page can scroll to a set position.
     */
    private LinearLayoutManager linearLayoutManager;
    private ProgressBar ProgressBar;
    /**
     * Hex form of the device's Google services ID, or null when it could not be read. A story
     * counts as liked or reported by this device when its Likes or Reports node has a child under
     * this ID holding Y; when the ID is null, every story is marked false.
     */
    private String GSF_ID;
    /**
     * Key of the oldest story loaded before the current page request; the page query ends at it
     * and the loop skips it.
     */
    private String Mark;
    /**
     * Value a per-device child of Likes or Reports must hold to count as set.
     */
    private String Y="Y";
    /**
     * Holders for the feed and for the maintenance notice; one is shown and the other hidden,
     * chosen by AppInfo.RemoveLiveFeed.
     */
    private ConstraintLayout Original;
    private ConstraintLayout Maintenance;
    /** This fragment's two feed listeners, which end with the Home that holds it. */
    private ChildEventListener LatestListener;
    /**
     * Unbounded listener that applies changes and removals to loaded rows, while LatestListener
     * only appends.
     */
    private ChildEventListener AllListener;

    /**
     * Queries the Google services content provider with android_id as the selection argument and
     * returns the value in column 1, read as a decimal long and written in hex; for example, a
     * stored 12345 becomes 3039. Returns null when there is no cursor, no first row, fewer than
     * two columns, or a value that is not a decimal number, and closes the cursor on each path
     * that has one.
     */
    private static String getGsfAndroidId(Context context)
    {
        Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
        String ID_KEY = "android_id";
        String[] params = {ID_KEY};
        Cursor cursor = context.getContentResolver().query(URI, null, null, params, null);

        // Both halves need a non-null cursor, so the close below always has a cursor to act on; a
        // null cursor skips this block and reaches the else inside the try.
        if ((cursor!=null && !cursor.moveToFirst()) || (cursor != null && cursor.getColumnCount() < 2))
        {
            if(!cursor.isClosed())
                cursor.close();
            return null; // Return null if it fails
        }
        try
        {
            if (cursor != null)
            {
                // Long.parseLong throws NumberFormatException for a null or non-decimal value,
                // which the catch turns into null after closing the cursor.
                String gsfId = Long.toHexString(Long.parseLong(cursor.getString(1)));
                if(!cursor.isClosed())
                    cursor.close();
                return gsfId;
            }
            else
                return null;
        }
        catch (NumberFormatException e)
        {
            if(!cursor.isClosed())
                cursor.close();
            return null; // Return null if it fails
        }
    }

    /**
     * Runs on each view creation: picks the visible layout, reads the device ID, bumps the static
     * made counter, wires the button and list, attaches the listeners when this instance has none,
     * and registers the load-more callback. The listeners and the callback run later and share the
     * static lists with any other instance of this fragment.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view=inflater.inflate(R.layout.fragment_live_feed, container, false);

        Original=view.findViewById(R.id.FEED_ORIGINAL_LAYOUT);
        Maintenance=view.findViewById(R.id.FEED_MAINTENANCE_LAYOUT);

        // Plain string compare on a static setting: only the exact text true shows the maintenance
        // layout. The database, list and listener setup below still runs either way.
        if(AppInfo.RemoveLiveFeed.equals("true"))
        {
            Original.setVisibility(View.GONE);
            Maintenance.setVisibility(View.VISIBLE);
        }
        else
        {
            Original.setVisibility(View.VISIBLE);
            Maintenance.setVisibility(View.GONE);
        }

        Database= FirebaseDatabase.getInstance().getReference();
        // Read on every view creation, before any listener made below can need it.
        GSF_ID=getGsfAndroidId(getContext());

        // Static counter bumped on every view creation across instances; the check below treats
        // the value 1 as the first creation.
        LiveFeedMadeUtility.made++;
        FButton=view.findViewById(R.id.FEED_FLOATING_BUTTON);
        RecyclerView=view.findViewById(R.id.FEED_RECYCLER_VIEW);
        ProgressBar=view.findViewById(R.id.FEED_PROGRESS_BAR);

        // Starts WriteStory only while online and while GatherThings.AllWordsAvailable is set;
        // online without that flag, a tap does nothing and shows no message.
        FButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only the value 1 counts as connected, here and in the load-more path.
                if(NetworkStateUtility.networkState==1)
                {
                    if(GatherThings.AllWordsAvailable)
                    {
                        Intent intent=new Intent(getActivity(),WriteStory.class);
                        startActivity(intent);
                    }
                }
                else
                {
                    Toast toast=Toast.makeText(getActivity(),
                            "No Internet Connection",
                            Toast.LENGTH_SHORT);

                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        // Reverse layout lays the adapter's last index out at the top, where the live listener
        // appends the newest story; older pages go in at index 0, the far end.
        linearLayoutManager=new LinearLayoutManager(getActivity());
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        // Fixed size tells the list that item changes do not resize the list view itself.
        RecyclerView.setHasFixedSize(true);
        RecyclerView.setLayoutManager(linearLayoutManager);

        try
        {
            liveFeedAdapter=new LiveFeedAdapter(getContext(),getActivity(),RecyclerView);
            RecyclerView.setAdapter(liveFeedAdapter);
            // The made counter is static, so only the first view creation fills the shared lists.
            // Later creations reuse the lists that are already filled and hide the progress bar; a
            // new fragment, in a new Home, starts its own listeners, as the last Home's ended.
            if(LiveFeedMadeUtility.made==1)
            {
                // First creation: the bar stays until LatestListener appends its first story and
                // hides it.
                ProgressBar.setVisibility(View.VISIBLE);
                setAdapter();
            }
            else
            {
                ProgressBar.setVisibility(View.GONE);
                // A view made again on the same instance keeps its non-null LatestListener, so the
                // listeners are not attached a second time.
                if(LatestListener==null)
                    setAdapter();
            }
        }
        catch (Exception e){}

        // Registered as the adapter's load-more callback. Paging runs only while the lists hold at
        // most 50 entries and the end was not reached; for example, starting from 10 stories with
        // full pages of 10, loads run at 10, 20, 30, 40 and 50 and stop at 60. Past those limits
        // nothing happens, not even the canModify reset.
        liveFeedAdapter.setLoadMoreStories(new ILoadMoreStories()
        {
            @Override
            public void onLoadMore()
            {
                if(ArrayListLiveFeed.KeyList.size()<=50 && !LiveFeedMadeUtility.flag_reached_end)
                {
                    // From here until the page is in, the whole-node listener queues changed and
                    // removed keys instead of editing rows, since the null row and the new page
                    // shift every index.
                    LiveFeedMadeUtility.canModify=false;
                    if(NetworkStateUtility.networkState==1)
                    {
                        // One null entry goes at index 0 of all eleven lists, so they keep the
                        // same length and an index names the same story in each; the adapter is
                        // told a row was inserted at 0.
                        ArrayListLiveFeed.KeyList.add(0,null);
                        ArrayListLiveFeed.StoryList.add(0,null);
                        ArrayListLiveFeed.TimeStampList.add(0,null);
                        ArrayListLiveFeed.PenNameList.add(0,null);
                        ArrayListLiveFeed.MakerList.add(0,null);
                        ArrayListLiveFeed.LikesList.add(0,null);
                        ArrayListLiveFeed.ReportsList.add(0,null);
                        ArrayListLiveFeed.LikedList.add(0,null);
                        ArrayListLiveFeed.ReportedList.add(0,null);
                        ArrayListLiveFeed.ChatRequestList.add(0,null);
                        ArrayListLiveFeed.GifUrlList.add(0,null);
                        liveFeedAdapter.notifyItemInserted(0);

                        // A Handler made with no looper posts to the calling thread's looper; the
                        // query starts 1500 ms later.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Checked again because the connection can drop during the 1500 ms
                                // wait.
                                if (NetworkStateUtility.networkState == 1)
                                {
                                    try
                                    {
                                        DatabaseReference databaseReference = Database.child("LiveFeed").child("GlobalFeed");
                                        // Index 1 is the oldest real key, since index 0 is the
                                        // null row just added.
                                        Mark = ArrayListLiveFeed.KeyList.get(1);
                                        Log.i("NEED", Mark);
                                        // endAt includes the marker itself, so a limit of 11
                                        // returns up to 10 older stories plus the marker. This is
                                        // a single read; no listener stays attached.
                                        databaseReference.orderByKey().endAt(Mark).limitToLast(11).addListenerForSingleValueEvent(new ValueEventListener()
                                        {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot snapshot)
                                            {
                                                // The null row leaves all eleven lists before the
                                                // page goes in, so the inserts at i - 1 start from
                                                // the real front.
                                                ArrayListLiveFeed.KeyList.remove(0);
                                                ArrayListLiveFeed.StoryList.remove(0);
                                                ArrayListLiveFeed.TimeStampList.remove(0);
                                                ArrayListLiveFeed.PenNameList.remove(0);
                                                ArrayListLiveFeed.MakerList.remove(0);
                                                ArrayListLiveFeed.LikesList.remove(0);
                                                ArrayListLiveFeed.ReportsList.remove(0);
                                                ArrayListLiveFeed.LikedList.remove(0);
                                                ArrayListLiveFeed.ReportedList.remove(0);
                                                ArrayListLiveFeed.ChatRequestList.remove(0);
                                                ArrayListLiveFeed.GifUrlList.remove(0);
                                                liveFeedAdapter.notifyItemRemoved(0);
                                                // Children arrive in ascending key order, so
                                                // inserting at i - 1 keeps the older page in
                                                // ascending order at the front. For example, with 11
                                                // children the 10 older ones land at 0 to 9 and the
                                                // marker, the 11th, is skipped. The counter advances
                                                // only for a story inserted, so one skipped for its
                                                // missing pen name leaves no gap.
                                                int i = 1;
                                                for (DataSnapshot dataSnapshot : snapshot.getChildren())
                                                {
                                                    String key=dataSnapshot.getKey();
                                                    if (!Mark.equals(key))
                                                    {
                                                        String UserName = dataSnapshot.child("PenName").getValue(String.class);
                                                        if (UserName != null)
                                                        {
                                                            String UserStory = dataSnapshot.child("Story").getValue(String.class);
                                                            String UserTimeStamp = "";
                                                            try
                                                            {
                                                                // A missing TimeStamp makes getValue return null and
                                                                // toString throw; the catch keeps the empty string,
                                                                // unlike the live listener, which falls back to 0.
                                                                UserTimeStamp = dataSnapshot.child("TimeStamp").getValue().toString();
                                                            }
                                                            catch (Exception e)
                                                            {

                                                            }
                                                            String StoryMaker = dataSnapshot.child("Maker").getValue(String.class);
                                                            // A story with no GIF-URL child keeps the text
                                                            // Default.
                                                            String GifUrl = "Default";
                                                            try
                                                            {
                                                                GifUrl = dataSnapshot.child("GIF-URL").getValue().toString();
                                                            }
                                                            catch (Exception e) {}
                                                            // Only the number of ChatRequest children is used;
                                                            // any count above 0 is stored as true.
                                                            long ChatRequestCount = dataSnapshot.child("ChatRequest").getChildrenCount();
                                                            String Likes = String.valueOf(dataSnapshot.child("Likes").getChildrenCount());
                                                            // Likes and Reports are stored as the count of their
                                                            // children, turned into text.
                                                            String Reports = String.valueOf(dataSnapshot.child("Reports").getChildrenCount());

                                                            // GSF_ID is checked for null before it is used as a
                                                            // child path.
                                                            if (GSF_ID!=null && Y.equals(dataSnapshot.child("Likes").child(GSF_ID).getValue(String.class)))
                                                            {
                                                                ArrayListLiveFeed.LikedList.add(i - 1, "true");
                                                            }
                                                            else
                                                            {
                                                                ArrayListLiveFeed.LikedList.add(i - 1, "false");
                                                            }
                                                            if (GSF_ID!=null && Y.equals(dataSnapshot.child("Reports").child(GSF_ID).getValue(String.class)))
                                                            {
                                                                ArrayListLiveFeed.ReportedList.add(i - 1, "true");
                                                            }
                                                            else
                                                            {
                                                                ArrayListLiveFeed.ReportedList.add(i - 1, "false");
                                                            }

                                                            if (ChatRequestCount == 0)
                                                            {
                                                                ArrayListLiveFeed.ChatRequestList.add(i-1, "false");
                                                            }
                                                            else
                                                            {
                                                                ArrayListLiveFeed.ChatRequestList.add(i-1, "true");
                                                            }

                                                            // Each list gets its value at the same index i - 1
                                                            // so the rows stay aligned; leaving one list out
                                                            // here would shift every later row of the others.
                                                            ArrayListLiveFeed.StoryList.add(i-1, UserStory);
                                                            ArrayListLiveFeed.TimeStampList.add(i-1, UserTimeStamp);
                                                            ArrayListLiveFeed.PenNameList.add(i-1, UserName);
                                                            ArrayListLiveFeed.MakerList.add(i-1, StoryMaker);
                                                            ArrayListLiveFeed.LikesList.add(i-1, Likes);
                                                            ArrayListLiveFeed.ReportsList.add(i-1, Reports);
                                                            ArrayListLiveFeed.KeyList.add(i - 1, key);
                                                            ArrayListLiveFeed.GifUrlList.add(i-1, GifUrl);
                                                            i++;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // Reached only for the marker, which is last in key
                                                        // order. If no older story was inserted ahead of it,
                                                        // index 0 still holds the marker and the feed is at
                                                        // its end: a reply holding only the marker leaves i
                                                        // at 1 and sets the flag, as does a page where every
                                                        // older story lacked a pen name.
                                                        if(ArrayListLiveFeed.KeyList.get(0).equals(key))
                                                        {
                                                            LiveFeedMadeUtility.flag_reached_end=true;
                                                        }
                                                    }
                                                }
                                                liveFeedAdapter.notifyDataSetChanged();
                                                // With a full page the new stories sit at 0 to 9, so
                                                // position 9 is the newest of them, next to the rows
                                                // already shown; at the end the view goes to
                                                // position 0, the oldest story.
                                                if(!LiveFeedMadeUtility.flag_reached_end)
                                                {
                                                    linearLayoutManager.scrollToPositionWithOffset(9,0);
                                                }
                                                else
                                                {
                                                    linearLayoutManager.scrollToPositionWithOffset(0,0);
                                                }
                                                liveFeedAdapter.setLoaded();
                                                // canModify is restored before the queued keys are
                                                // replayed, so updates that arrive from now on go
                                                // straight to the lists.
                                                LiveFeedMadeUtility.canModify=true;
                                                // Changes and removals queued while canModify was
                                                // false are applied now, against the indexes the
                                                // page left; an exception from the replay is caught
                                                // and dropped.
                                                if(KeepLiveFeedSynchronized.ChangedKeyList.size()>0)
                                                {
                                                    try
                                                    {
                                                        KeepLiveFeedSynchronized.synchronizeChanges(liveFeedAdapter, getContext());
                                                    }
                                                    catch (Exception e)
                                                    {

                                                    }
                                                }
                                                if(KeepLiveFeedSynchronized.RemovedKeyList.size()>0)
                                                {
                                                    try
                                                    {
                                                        KeepLiveFeedSynchronized.synchronizeRemoval(liveFeedAdapter);
                                                    }
                                                    catch (Exception e)
                                                    {

                                                    }
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError)
                                            {
                                                // A cancelled read takes the null row out and runs
                                                // the same reset and replay without adding a page;
                                                // flag_reached_end keeps its value.
                                                ArrayListLiveFeed.KeyList.remove(0);
                                                ArrayListLiveFeed.StoryList.remove(0);
                                                ArrayListLiveFeed.TimeStampList.remove(0);
                                                ArrayListLiveFeed.PenNameList.remove(0);
                                                ArrayListLiveFeed.MakerList.remove(0);
                                                ArrayListLiveFeed.LikesList.remove(0);
                                                ArrayListLiveFeed.ReportsList.remove(0);
                                                ArrayListLiveFeed.LikedList.remove(0);
                                                ArrayListLiveFeed.ReportedList.remove(0);
                                                ArrayListLiveFeed.ChatRequestList.remove(0);
                                                ArrayListLiveFeed.GifUrlList.remove(0);
                                                liveFeedAdapter.notifyItemRemoved(0);
                                                liveFeedAdapter.setLoaded();
                                                LiveFeedMadeUtility.canModify=true;
                                                if(KeepLiveFeedSynchronized.ChangedKeyList.size()>0)
                                                {
                                                    try
                                                    {
                                                        KeepLiveFeedSynchronized.synchronizeChanges(liveFeedAdapter, getContext());
                                                    }
                                                    catch (Exception e)
                                                    {

                                                    }
                                                }
                                                if(KeepLiveFeedSynchronized.RemovedKeyList.size()>0)
                                                {
                                                    try
                                                    {
                                                        KeepLiveFeedSynchronized.synchronizeRemoval(liveFeedAdapter);
                                                    }
                                                    catch (Exception e)
                                                    {

                                                    }
                                                }
                                            }
                                        });
                                    }
                                    catch (Exception e)
                                    {
                                        // Any exception thrown while building or starting the
                                        // query gets the same cleanup as a cancelled read.
                                        ArrayListLiveFeed.KeyList.remove(0);
                                        ArrayListLiveFeed.StoryList.remove(0);
                                        ArrayListLiveFeed.TimeStampList.remove(0);
                                        ArrayListLiveFeed.PenNameList.remove(0);
                                        ArrayListLiveFeed.MakerList.remove(0);
                                        ArrayListLiveFeed.LikesList.remove(0);
                                        ArrayListLiveFeed.ReportsList.remove(0);
                                        ArrayListLiveFeed.LikedList.remove(0);
                                        ArrayListLiveFeed.ReportedList.remove(0);
                                        ArrayListLiveFeed.ChatRequestList.remove(0);
                                        ArrayListLiveFeed.GifUrlList.remove(0);
                                        liveFeedAdapter.notifyItemRemoved(0);
                                        liveFeedAdapter.setLoaded();
                                        LiveFeedMadeUtility.canModify=true;
                                        if(KeepLiveFeedSynchronized.ChangedKeyList.size()>0)
                                        {
                                            try
                                            {
                                                KeepLiveFeedSynchronized.synchronizeChanges(liveFeedAdapter, getContext());
                                            }
                                            catch (Exception ex)
                                            {

                                            }
                                        }
                                        if(KeepLiveFeedSynchronized.RemovedKeyList.size()>0)
                                        {
                                            try
                                            {
                                                KeepLiveFeedSynchronized.synchronizeRemoval(liveFeedAdapter);
                                            }
                                            catch (Exception ex)
                                            {

                                            }
                                        }
                                    }
                                } else
                                {
                                    // Offline when the delay ends: the null row is removed and
                                    // nothing is queried.
                                    ArrayListLiveFeed.KeyList.remove(0);
                                    ArrayListLiveFeed.StoryList.remove(0);
                                    ArrayListLiveFeed.TimeStampList.remove(0);
                                    ArrayListLiveFeed.PenNameList.remove(0);
                                    ArrayListLiveFeed.MakerList.remove(0);
                                    ArrayListLiveFeed.LikesList.remove(0);
                                    ArrayListLiveFeed.ReportsList.remove(0);
                                    ArrayListLiveFeed.LikedList.remove(0);
                                    ArrayListLiveFeed.ReportedList.remove(0);
                                    ArrayListLiveFeed.ChatRequestList.remove(0);
                                    ArrayListLiveFeed.GifUrlList.remove(0);
                                    liveFeedAdapter.notifyItemRemoved(0);
                                    liveFeedAdapter.setLoaded();
                                    LiveFeedMadeUtility.canModify=true;
                                    if(KeepLiveFeedSynchronized.ChangedKeyList.size()>0)
                                    {
                                        try
                                        {
                                            KeepLiveFeedSynchronized.synchronizeChanges(liveFeedAdapter, getContext());
                                        }
                                        catch (Exception e)
                                        {

                                        }
                                    }
                                    if(KeepLiveFeedSynchronized.RemovedKeyList.size()>0)
                                    {
                                        try
                                        {
                                            KeepLiveFeedSynchronized.synchronizeRemoval(liveFeedAdapter);
                                        }
                                        catch (Exception e)
                                        {

                                        }
                                    }
                                }
                            }
                        }, 1500);
                    }
                    else
                    {
                        // Offline at the start: no null row was added, so only canModify is reset
                        // and the queues replayed before the message.
                        LiveFeedMadeUtility.canModify=true;
                        if(KeepLiveFeedSynchronized.ChangedKeyList.size()>0)
                        {
                            try
                            {
                                KeepLiveFeedSynchronized.synchronizeChanges(liveFeedAdapter, getContext());
                            }
                            catch (Exception e)
                            {

                            }
                        }
                        if(KeepLiveFeedSynchronized.RemovedKeyList.size()>0)
                        {
                            try
                            {
                                KeepLiveFeedSynchronized.synchronizeRemoval(liveFeedAdapter);
                            }
                            catch (Exception e)
                            {

                            }
                        }
                        Toast toast=Toast.makeText(getActivity(), "No internet connection unable to load more stories." ,
                                Toast.LENGTH_SHORT);

                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Attaches the two child listeners on LiveFeed/GlobalFeed, stores them in the fields, and
     * registers an observer on the host activity that removes them on ON_DESTROY. Each call
     * attaches a new pair and overwrites the fields, so onCreateView calls it only when
     * LatestListener is still null.
     */
    private void setAdapter()
    {
        // onChildAdded fires for each of the newest 10 children at once and then for each child
        // added later. A new child also pushes the oldest out of the 10-child window, which fires
        // onChildRemoved here, so this listener only counts removals and the unbounded listener
        // below edits the lists.
        LatestListener=Database.child("LiveFeed").child("GlobalFeed").limitToLast(10).addChildEventListener(new ChildEventListener()
        {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName)
            {
                // A missing TimeStamp leaves 0, so that story passes the check below only if
                // previous_time_stamp is negative.
                String UserTimeStamp="0";
                try
                {
                    UserTimeStamp=snapshot.child("TimeStamp").getValue().toString();
                }
                catch (Exception e)
                {

                }
                long time=Long.parseLong(UserTimeStamp);
                // previous_time_stamp is static and rises with each story appended, so a listener
                // attached again later skips stories already in the lists and appends only newer
                // ones; for example, after a story stamped 1000 is appended, a child stamped 1000
                // or less is ignored.
                if(time>LiveFeedMadeUtility.previous_time_stamp)
                {
                    String UserName = snapshot.child("PenName").getValue(String.class);
                    if (UserName != null)
                    {
                        String key=snapshot.getKey();
                        String UserStory = snapshot.child("Story").getValue(String.class);
                        String StoryMaker = snapshot.child("Maker").getValue(String.class);
                        long ChatRequestCount = snapshot.child("ChatRequest").getChildrenCount();
                        String Likes = String.valueOf(snapshot.child("Likes").getChildrenCount());
                        String Reports = String.valueOf(snapshot.child("Reports").getChildrenCount());
                        String GifUrl = "Default";
                        try
                        {
                            GifUrl = snapshot.child("GIF-URL").getValue().toString();
                        }
                        catch (Exception e){}


                        if(GSF_ID!=null && Y.equals(snapshot.child("Likes").child(GSF_ID).getValue(String.class)))
                        {
                            ArrayListLiveFeed.LikedList.add("true");
                        }
                        else
                        {
                            ArrayListLiveFeed.LikedList.add("false");
                        }
                        if(GSF_ID!=null && Y.equals(snapshot.child("Reports").child(GSF_ID).getValue(String.class)))
                        {
                            ArrayListLiveFeed.ReportedList.add("true");
                        }
                        else
                        {
                            ArrayListLiveFeed.ReportedList.add("false");
                        }

                        if(ChatRequestCount==0)
                        {
                            ArrayListLiveFeed.ChatRequestList.add("false");
                        }
                        else
                        {
                            ArrayListLiveFeed.ChatRequestList.add("true");
                        }
                        // The new story goes at the end of each list, the newest position.
                        ArrayListLiveFeed.KeyList.add(key);
                        Log.i("LFF",key);
                        Log.i("LFF",String.valueOf(ArrayListLiveFeed.KeyList.size()));
                        for(String s:ArrayListLiveFeed.KeyList)
                        {
                            Log.i("LFF",String.valueOf(ArrayListLiveFeed.KeyList.size()) +"  "+s);
                        }
                        ArrayListLiveFeed.StoryList.add(UserStory);
                        ArrayListLiveFeed.TimeStampList.add(UserTimeStamp);
                        ArrayListLiveFeed.PenNameList.add(UserName);
                        ArrayListLiveFeed.MakerList.add(StoryMaker);
                        ArrayListLiveFeed.LikesList.add(Likes);
                        ArrayListLiveFeed.ReportsList.add(Reports);
                        ArrayListLiveFeed.GifUrlList.add(GifUrl);
                        liveFeedAdapter.notifyDataSetChanged();
                        // The first appended story ends the initial wait.
                        ProgressBar.setVisibility(View.GONE);
                        LiveFeedMadeUtility.previous_time_stamp=time;
                        // Counts stories appended; the unbounded listener ignores changes and
                        // removals until this reaches 10, so with fewer than 10 stories in the
                        // feed those updates are dropped until more are added.
                        LiveFeedMadeUtility.tep_listener_loop_count++;
                    }
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName)
            {

                // Only counted and logged; edits reach the lists through the unbounded listener.
                LiveFeedMadeUtility.FCC++;
                Log.i("LFF","FCC "+LiveFeedMadeUtility.FCC);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot)
            {

                LiveFeedMadeUtility.FCR++;
                Log.i("LFF","FCR "+LiveFeedMadeUtility.FCR);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {}

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });

        // Listener on the whole node: onChildAdded fires for every existing child and every new
        // one but only counts, while changed and removed children are applied to the rows already
        // loaded.
        AllListener=Database.child("LiveFeed").child("GlobalFeed").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName)
            {
                LiveFeedMadeUtility.SecondCalled++;
                Log.i("LFF","Second Called "+LiveFeedMadeUtility.SecondCalled);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName)
            {
                // Changes that arrive before the count reaches 10 are dropped, not queued.
                if(LiveFeedMadeUtility.tep_listener_loop_count>=10)
                {
                    String UserName = snapshot.child("PenName").getValue(String.class);
                    if (UserName != null)
                    {
                        String key=snapshot.getKey();
                        int index=-1;
                        try
                        {
                            // indexOf compares keys with equals and gives -1 for a story not
                            // loaded, such as one older than the loaded pages; those changes are
                            // ignored.
                            index=ArrayListLiveFeed.KeyList.indexOf(key);
                        }
                        catch (Exception e){}
                        if(index>-1)
                        {
                            // With no page loading, the counts and this device's flags are
                            // rewritten in place; story text, pen name, time and GIF keep their
                            // loaded values.
                            if(LiveFeedMadeUtility.canModify)
                            {
                                String Likes = String.valueOf(snapshot.child("Likes").getChildrenCount());
                                String Reports = String.valueOf(snapshot.child("Reports").getChildrenCount());
                                long ChatRequestCount = snapshot.child("ChatRequest").getChildrenCount();


                                if (GSF_ID!=null && Y.equals(snapshot.child("Likes").child(GSF_ID).getValue(String.class))) {
                                    ArrayListLiveFeed.LikedList.set(index, "true");
                                } else {
                                    ArrayListLiveFeed.LikedList.set(index, "false");
                                }
                                if (GSF_ID!=null && Y.equals(snapshot.child("Reports").child(GSF_ID).getValue(String.class))) {
                                    ArrayListLiveFeed.ReportedList.set(index, "true");
                                } else {
                                    ArrayListLiveFeed.ReportedList.set(index, "false");
                                }

                                if (ChatRequestCount == 0) {
                                    ArrayListLiveFeed.ChatRequestList.set(index, "false");
                                } else {
                                    ArrayListLiveFeed.ChatRequestList.set(index, "true");
                                }

                                ArrayListLiveFeed.LikesList.set(index, Likes);
                                ArrayListLiveFeed.ReportsList.set(index, Reports);
                                liveFeedAdapter.notifyDataSetChanged();
                            }
                            else
                            {
                                // During a page load the key is queued for
                                // KeepLiveFeedSynchronized.synchronizeChanges; a key already
                                // queued is not added again.
                                if(KeepLiveFeedSynchronized.ChangedKeyList.indexOf(key)>-1)
                                {
                                    Log.i("SPECIAL","Changed : already exists");
                                }
                                else
                                {
                                    Log.i("SPECIAL","Changed : new key added"+key);
                                    KeepLiveFeedSynchronized.ChangedKeyList.add(key);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot)
            {
                // Same guard as for changes: removals before the count reaches 10 are dropped.
                if(LiveFeedMadeUtility.tep_listener_loop_count>=10)
                {
                    String key=snapshot.getKey();
                    int index=-1;
                    try
                    {
                        index=ArrayListLiveFeed.KeyList.indexOf(key);
                    }
                    catch (Exception e){}
                    if(index>-1)
                    {
                        // All eleven lists lose the same index so the rows stay aligned.
                        if(LiveFeedMadeUtility.canModify)
                        {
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
                        }
                        else
                        {
                            // During a page load the key is queued once for
                            // KeepLiveFeedSynchronized.synchronizeRemoval.
                            if(KeepLiveFeedSynchronized.RemovedKeyList.indexOf(key)>-1)
                            {
                                Log.i("SPECIAL","Removed : already exists"+key);
                            }
                            else
                            {
                                Log.i("SPECIAL","Removed : new key added "+key);
                                KeepLiveFeedSynchronized.RemovedKeyList.add(key);
                            }
                        }
                    }
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {}

            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });

        // Tab switches destroy and make this fragment again, so the listeners stay until Home ends.
        getActivity().getLifecycle().addObserver(new LifecycleEventObserver()
        {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event)
            {
                // The queries are rebuilt with the same path and limit as when the listeners were
                // added, since a listener is removed from the query it was attached to; the fields
                // hold the pair from the last setAdapter call.
                if(event==Lifecycle.Event.ON_DESTROY)
                {
                    Database.child("LiveFeed").child("GlobalFeed").limitToLast(10).removeEventListener(LatestListener);
                    Database.child("LiveFeed").child("GlobalFeed").removeEventListener(AllListener);
                }
            }
        });
    }
}
