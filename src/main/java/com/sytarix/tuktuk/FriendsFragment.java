/*
 * Shows the signed-in user's friend chats in a RecyclerView, newest chat first. The rows come from
 * the parallel lists in ArrayListFriends, one row per index, and from per-chat text files written
 * through FriendsFiles. A child listener on the user's Friends node inserts, updates and removes
 * rows. Each new row then starts a one-time read of the chat's newest message and, when no name is
 * cached, of the friend's user node. Every callback writes into the same shared lists and
 * refreshes the one adapter held in AppInfo, so each list must change at the same index to stay
 * aligned.
 */
package com.sytarix.tuktuk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarix.tuktuk.file.FriendsFiles;
import com.sytarix.tuktuk.user.User;
import com.sytarix.tuktuk.utilities.AppInfo;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FriendsFragment extends Fragment {

    /**
     * Reads, writes and deletes cache files named Friends_<chatId>_<field>.txt, so every cached
     * value is keyed by chat id.
     */
    private FriendsFiles friendsFiles = new FriendsFiles();
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Root reference set in onCreateView; every database path in this class is built from it, so
     * it must be set before setAdapter or fetchLastMessage runs.
     */
    private DatabaseReference Database;
    /**
     * These are instance fields that each onChildAdded call overwrites; the fetches it starts get
     * the values as arguments rather than reading these fields later.
     */
    private String chatId, friendId;

    public FriendsFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_friends, container, false);


        // Recycler View and Adapter
        recyclerView = view.findViewById(R.id.FF_RECYCLER_VIEW);
        recyclerView.setHasFixedSize(true);

        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);


        Database = FirebaseDatabase.getInstance().getReference();


        // Counts view builds in a counter held in AppInfo rather than in the fragment, so it
        // outlives any one view. Only the first build creates the adapter and attaches the Friends
        // listener; later builds reuse the same adapter and rows instead of adding duplicate rows.
        AppInfo.FriendsSet += 1;
        if (AppInfo.FriendsSet == 1)
            AppInfo.friendsAdapter = new FriendsAdapter(getActivity());
        recyclerView.setAdapter(AppInfo.friendsAdapter);


        // An exception while attaching the listener is swallowed, so the view is still returned,
        // only without live friend data.
        try {
            if (AppInfo.FriendsSet == 1)
                setAdapter();
        } catch (Exception e) {

        }

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // On the first build, onChildAdded already fetches each chat's last message, so only
        // rebuilt views refetch here, with one read per chat in ChatIdList.
        if (AppInfo.FriendsSet > 1) {
            for (String thisChatId : ArrayListFriends.ChatIdList) {
                fetchLastMessage(thisChatId);
            }
        }
        // Relies on AppInfo.friendsAdapter, which onCreateView creates when the counter first
        // reaches 1.
        AppInfo.friendsAdapter.notifyDataSetChanged();
    }


    // Listens to the user's friends and keeps the friend lists and cached files in sync
    private void setAdapter()
    {
        // Firebase delivers every existing child to onChildAdded when the listener attaches, then
        // each later addition, so the whole list is built through this listener.
        Database.child("Users").child(User.UserId).child("Friends").addChildEventListener(
                new ChildEventListener() {

                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                        // Children without MetaData/Me get no row, so onChildChanged and
                        // onChildRemoved later find index -1 for them.
                        String iAmHere = dataSnapshot.child("MetaData").child("Me").getValue(String.class);

                        if (iAmHere != null)
                        {
                            String newChatPartner = dataSnapshot.child("MetaData").child("Partner").getValue(String.class);

                            chatId = dataSnapshot.child("MetaData").child("ChatId").getValue(String.class);

                            // A child without a ChatId is skipped too, since every cache file name
                            // and list lookup is keyed by it.
                            if (chatId != null)
                            {
                                int index = 0;
                                // A read equal to "exception" is treated as no cached value: the
                                // creation time then comes from MetaData/Created and is cached,
                                // otherwise the cached one is used. Either way its position after
                                // a newest-first sort gives the row index; with CreatedList [300,
                                // 100], adding 200 sorts to [300, 200, 100] and gives index 1.
                                if (friendsFiles.readFromFile("Friends_" + chatId + "_Created.txt", AppInfo.context).replace("\n", "").equals("exception")) {

                                    // Created must be present and hold a whole number, since
                                    // getValue() is null for a missing child and toString or
                                    // parseLong would then throw.
                                    long newChatCreated = Long.parseLong(dataSnapshot.child("MetaData").child("Created").getValue().toString());

                                    ArrayListFriends.CreatedList.add(newChatCreated);
                                    Collections.sort(ArrayListFriends.CreatedList, Collections.<Long>reverseOrder());

                                    // indexOf finds the first equal value, so with equal creation
                                    // times the chat added later is inserted in front of the
                                    // earlier one.
                                    index = ArrayListFriends.CreatedList.indexOf(newChatCreated);
                                    friendsFiles.writeInFile("Friends_" + chatId + "_Created.txt", AppInfo.context, String.valueOf(newChatCreated));
                                }
                                else {

                                    long newChatCreated = Long.parseLong(friendsFiles.readFromFile("Friends_" + chatId + "_Created.txt", AppInfo.context).replace("\n", ""));

                                    ArrayListFriends.CreatedList.add(newChatCreated);
                                    Collections.sort(ArrayListFriends.CreatedList, Collections.<Long>reverseOrder());

                                    index = ArrayListFriends.CreatedList.indexOf(newChatCreated);
                                }

                                // Every other parallel list gets an entry at this same index,
                                // keeping rows aligned with CreatedList; the placeholders are
                                // filled in below or by the asynchronous fetches.
                                ArrayListFriends.ChatIdList.add(index, chatId);

                                // The partner flag is stored as the text "true" or "false", based
                                // only on whether MetaData/Partner exists.
                                if (newChatPartner != null)
                                    ArrayListFriends.PartnerList.add(index, "true");
                                else ArrayListFriends.PartnerList.add(index, "false");

                                ArrayListFriends.FriendIdList.add(index, "default");
                                ArrayListFriends.ReferenceList.add(index, "default");
                                ArrayListFriends.NewMessageIndicatorList.add(index, "false");
                                ArrayListFriends.MessageList.add(index, " ");
                                ArrayListFriends.TypeList.add(index, "default");
                                ArrayListFriends.TimestampList.add(index, "default");
                                ArrayListFriends.GeneralIdList.add(index, "default");
                                ArrayListFriends.NameList.add(index, " ");


                                // For a chat with no cached friend id, the friend id is the
                                // child's key and the reference comes from MetaData.
                                if (friendsFiles.readFromFile("Friends_" + chatId + "_FriendId.txt", AppInfo.context).replace("\n", "").equals("exception")) {

                                    friendId = dataSnapshot.getKey();
                                    String newChatReference = dataSnapshot.child("MetaData").child("Reference").getValue(String.class);

                                    // Only a row with both values gets a user-node lookup;
                                    // otherwise the friend id is cached as "NULL", which rebuilt
                                    // rows check so they skip the lookup.
                                    if (friendId != null && newChatReference != null) {

                                        friendsFiles.writeInFile("Friends_" + chatId + "_FriendId.txt", AppInfo.context, friendId);
                                        ArrayListFriends.FriendIdList.set(index, friendId);

                                        friendsFiles.writeInFile("Friends_" + chatId + "_Reference.txt", AppInfo.context, newChatReference);
                                        ArrayListFriends.ReferenceList.set(index, newChatReference);

                                        fetchFromUserNode(friendId);
                                    } else {

                                        friendsFiles.writeInFile("Friends_" + chatId + "_FriendId.txt", AppInfo.context, "NULL");
                                        ArrayListFriends.FriendIdList.set(index, "NULL");

                                        if (newChatReference != null) {

                                            friendsFiles.writeInFile("Friends_" + chatId + "_Reference.txt", AppInfo.context, newChatReference);
                                            ArrayListFriends.ReferenceList.set(index, newChatReference);
                                        } else {
                                            // The list entry already holds "default" from the
                                            // insertion above, so only the file is written.
                                            friendsFiles.writeInFile("Friends_" + chatId + "_Reference.txt", AppInfo.context, "default");
                                        }
                                    }
                                } else {

                                    // Cached path: the friend id and reference come from files.
                                    // The user node is read only when no name was cached and the
                                    // friend id is not "NULL".
                                    ArrayListFriends.FriendIdList.set(index, friendsFiles.readFromFile("Friends_" + chatId + "_FriendId.txt", AppInfo.context).replace("\n", ""));
                                    ArrayListFriends.ReferenceList.set(index, friendsFiles.readFromFile("Friends_" + chatId + "_Reference.txt", AppInfo.context).replace("\n", ""));

                                    if (!friendsFiles.readFromFile("Friends_" + chatId + "_Name.txt", AppInfo.context).replace("\n", "").equals("exception")) {

                                        ArrayListFriends.NameList.set(index, friendsFiles.readFromFile("Friends_" + chatId + "_Name.txt", AppInfo.context).replace("\n", ""));
                                        ArrayListFriends.GeneralIdList.set(index, friendsFiles.readFromFile("Friends_" + chatId + "_GeneralId.txt", AppInfo.context).replace("\n", ""));
                                    } else {
                                        if (!friendsFiles.readFromFile("Friends_" + chatId + "_FriendId.txt", AppInfo.context).replace("\n", "").equals("NULL")) {
                                            fetchFromUserNode(friendsFiles.readFromFile("Friends_" + chatId + "_FriendId.txt", AppInfo.context).replace("\n", ""));
                                        }
                                    }
                                }

                                // Each added chat with a ChatId asks the database for its newest
                                // message, whether its other values were cached or not.
                                fetchLastMessage(chatId);


                                // Counts rows added here; onChildRemoved decrements it.
                                User.Friends++;
                                AppInfo.friendsAdapter.notifyDataSetChanged();


                                try {
                                    // Deletes the user's Chats entry for this chat id once the
                                    // chat has a row; an exception thrown by the call is ignored.
                                    Database.child("Users").child(User.UserId).child("Chats").child(chatId).removeValue();
                                } catch (Exception e) {

                                }
                            }
                        }
                    }


                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {


                        // If ChatId is missing, indexOf(null) finds nothing, because only non-null
                        // chat ids are ever added to ChatIdList.
                        String changedChatId = dataSnapshot.child("MetaData").child("ChatId").getValue(String.class);

                        // Stays -1 if the chat id is not in ChatIdList: the child was never
                        // added as a row.
                        int indexOfChatId = ArrayListFriends.ChatIdList.indexOf(changedChatId);
                        if (indexOfChatId == -1)
                            return;

                        String chatPartner = dataSnapshot.child("MetaData").child("Partner").getValue(String.class);

                        // Only a vanished Partner is applied; a Partner that appears leaves the
                        // stored flag as it was.
                        if (chatPartner == null)

                            ArrayListFriends.PartnerList.set(indexOfChatId, "false");

                        AppInfo.friendsAdapter.notifyDataSetChanged();
                    }


                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {


                        // Looks up the row by the removed child's chat id, which also finds a chat
                        // cached with FriendId "NULL"; a child never added as a row has none.
                        int indexOfChatId = ArrayListFriends.ChatIdList.indexOf(dataSnapshot.child("MetaData").child("ChatId").getValue(String.class));
                        if (indexOfChatId == -1)
                            return;

                        // Cached files are named by chat id, not by friend id
                        String removedChatId = ArrayListFriends.ChatIdList.get(indexOfChatId);

                        // All eleven parallel lists drop the same index, so the rows after it
                        // shift together and stay aligned.
                        ArrayListFriends.ChatIdList.remove(indexOfChatId);
                        ArrayListFriends.FriendIdList.remove(indexOfChatId);
                        ArrayListFriends.ReferenceList.remove(indexOfChatId);
                        ArrayListFriends.NewMessageIndicatorList.remove(indexOfChatId);
                        ArrayListFriends.MessageList.remove(indexOfChatId);
                        ArrayListFriends.TypeList.remove(indexOfChatId);
                        ArrayListFriends.TimestampList.remove(indexOfChatId);
                        ArrayListFriends.GeneralIdList.remove(indexOfChatId);
                        ArrayListFriends.NameList.remove(indexOfChatId);
                        ArrayListFriends.CreatedList.remove(indexOfChatId);
                        ArrayListFriends.PartnerList.remove(indexOfChatId);

                        User.Friends--;

                        // Every cache file kept for the chat is deleted, so a chat added again
                        // later starts from database values rather than old cache.
                        friendsFiles.deleteThisFile("Friends_" + removedChatId + "_Name.txt", AppInfo.context);
                        friendsFiles.deleteThisFile("Friends_" + removedChatId + "_FriendId.txt", AppInfo.context);
                        friendsFiles.deleteThisFile("Friends_" + removedChatId + "_Reference.txt", AppInfo.context);
                        friendsFiles.deleteThisFile("Friends_" + removedChatId + "_Message.txt", AppInfo.context);
                        friendsFiles.deleteThisFile("Friends_" + removedChatId + "_Type.txt", AppInfo.context);
                        friendsFiles.deleteThisFile("Friends_" + removedChatId + "_TimeStamp.txt", AppInfo.context);
                        friendsFiles.deleteThisFile("Friends_" + removedChatId + "_GeneralId.txt", AppInfo.context);
                        friendsFiles.deleteThisFile("Friends_" + removedChatId + "_Created.txt", AppInfo.context);
                        friendsFiles.deleteThisFile("Friends_" + removedChatId + "_NewestMsgSeen.txt", AppInfo.context);

                        AppInfo.friendsAdapter.notifyDataSetChanged();
                    }


                    // Moves are ignored; row order depends only on creation time.
                    @Override
                    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                    }


                    // A cancelled listener leaves the lists as they are.
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }


    // Loads the friend's name and general id from their user node
    private void fetchFromUserNode(String friendId)
    {
        // One-time read that completes after onChildAdded returns, so the row is found again by
        // friend id; later insertions may have shifted its index.
        Database.child("Users").child(friendId).addListenerForSingleValueEvent(
                new ValueEventListener() {

                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {


                        // The friend may have been removed while the lookup was pending.
                        if (!ArrayListFriends.FriendIdList.contains(friendId))
                            return;

                        String theirName = dataSnapshot.child("Name").getValue(String.class);
                        String theirGeneralId = dataSnapshot.child("GeneralId").getValue(String.class);

                        // A real profile needs both fields; a node missing either is shown and
                        // cached as "Deleted Account".
                        if (theirName != null && theirGeneralId != null) {

                            int indexOfFriend = ArrayListFriends.FriendIdList.indexOf(friendId);

                            ArrayListFriends.NameList.set(indexOfFriend, theirName);
                            ArrayListFriends.GeneralIdList.set(indexOfFriend, theirGeneralId);

                            // The cache files are named by the chat id at the same index as the
                            // friend.
                            String friendChatId = ArrayListFriends.ChatIdList.get(indexOfFriend);
                            friendsFiles.writeInFile("Friends_" + friendChatId + "_Name.txt", AppInfo.context, theirName);
                            friendsFiles.writeInFile("Friends_" + friendChatId + "_GeneralId.txt", AppInfo.context, theirGeneralId);
                        } else {

                            int indexOfFriend = ArrayListFriends.FriendIdList.indexOf(friendId);

                            ArrayListFriends.NameList.set(indexOfFriend, "Deleted Account");
                            ArrayListFriends.GeneralIdList.set(indexOfFriend, "default");

                            String friendChatId = ArrayListFriends.ChatIdList.get(indexOfFriend);
                            friendsFiles.writeInFile("Friends_" + friendChatId + "_Name.txt", AppInfo.context, "Deleted Account");
                            friendsFiles.writeInFile("Friends_" + friendChatId + "_GeneralId.txt", AppInfo.context, "default");
                        }
                        AppInfo.friendsAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }


    // Loads the newest message of a chat and updates the new message indicator
    private void fetchLastMessage(String thisChatId)
    {
        // orderByKey with limitToLast(1) returns only the child with the greatest key, used here
        // as the newest message.
        Query query = Database.child("Chats").child(thisChatId).child("Messages").orderByKey().limitToLast(1);
        ValueEventListener valueEventListener = new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                int indexOfChatId = ArrayListFriends.ChatIdList.indexOf(thisChatId);
                // The chat may have been removed while the read was pending.
                if (indexOfChatId == -1)
                    return;

                try {
                    // With no messages getValue() is null and this throws, which sends control to
                    // the catch block. The patterns below expect the text to end in
                    // TimeStamp=...}}, so the appended "@" marks where the timestamp stops.
                    String fDataSnapshot = dataSnapshot.getValue().toString();
                    fDataSnapshot = fDataSnapshot + "@";

                    // These match the placeholders set in onChildAdded and are kept for any field
                    // whose pattern does not match.
                    String messageTimestamp = "default";
                    String messageType = "default";
                    String messageMessage = " ";

                    // Trace: for {k={Type=text, Message=hi, From=u1, TimeStamp=1234}}@ the
                    // timestamp is 1234 after stripping "}}@" and the key. The type is text, taken
                    // from the first Type= up to a comma. The message is hi, taken from between ",
                    // Message=" and ", From=".
                    Pattern p = Pattern.compile("TimeStamp=(.*?)@");
                    Matcher m = p.matcher(fDataSnapshot);
                    if (m.find()) {
                        messageTimestamp = m.group().replace("}}@", "").replace("TimeStamp=", "");
                    }

                    p = Pattern.compile("Type=(.*?),");
                    m = p.matcher(fDataSnapshot);
                    if (m.find()) {
                        messageType = m.group().replace(",", "").replace("Type=", "");
                    }

                    p = Pattern.compile(", Message=(.*?), From=");
                    m = p.matcher(fDataSnapshot);
                    if (m.find()) {
                        messageMessage = m.group().replace(", Message=", "").replace(", From=", "");
                    }


                    ArrayListFriends.TimestampList.set(indexOfChatId, messageTimestamp);
                    ArrayListFriends.TypeList.set(indexOfChatId, messageType);
                    ArrayListFriends.MessageList.set(indexOfChatId, messageMessage);


                    String newestMessageInStorage = friendsFiles.readFromFile("Friends_" + thisChatId + "_Message.txt", AppInfo.context).replace("\n", "");

                    // Unchanged text means no new message since the last fetch, so the stored seen
                    // flag decides: "false" keeps the indicator on. Different text turns the
                    // indicator on and stores "false" as the seen flag.
                    if (newestMessageInStorage.equals(messageMessage)) {

                        String newestMessageSeen = friendsFiles.readFromFile("Friends_" + thisChatId + "_NewestMsgSeen.txt", AppInfo.context).replace("\n", "");

                        if (newestMessageSeen.equals("false")) {

                            ArrayListFriends.NewMessageIndicatorList.set(indexOfChatId, "true");
                        } else {

                            ArrayListFriends.NewMessageIndicatorList.set(indexOfChatId, "false");
                        }
                    } else {

                        ArrayListFriends.NewMessageIndicatorList.set(indexOfChatId, "true");

                        friendsFiles.writeInFile("Friends_" + thisChatId + "_NewestMsgSeen.txt", AppInfo.context, "false");
                    }

                    // The cache is written after the comparison, so the next fetch compares
                    // against this message.
                    friendsFiles.writeInFile("Friends_" + thisChatId + "_TimeStamp.txt", AppInfo.context, messageTimestamp);
                    friendsFiles.writeInFile("Friends_" + thisChatId + "_Type.txt", AppInfo.context, messageType);
                    friendsFiles.writeInFile("Friends_" + thisChatId + "_Message.txt", AppInfo.context, messageMessage);

                    AppInfo.friendsAdapter.notifyDataSetChanged();
                } catch (Exception e) {

                    // Fallback when the read or parsing throws: the cached timestamp, or the
                    // chat's creation time if none is cached, so the row still has a time. The
                    // message slot shows the chat id and the indicator is cleared.
                    if (friendsFiles.readFromFile("Friends_" + thisChatId + "_TimeStamp.txt", AppInfo.context).replace("\n", "").equals("exception"))
                        ArrayListFriends.TimestampList.set(indexOfChatId, String.valueOf(ArrayListFriends.CreatedList.get(indexOfChatId)));

                    else ArrayListFriends.TimestampList.set(indexOfChatId, friendsFiles.readFromFile("Friends_" + thisChatId + "_TimeStamp.txt", AppInfo.context).replace("\n", ""));

                    ArrayListFriends.TypeList.set(indexOfChatId, friendsFiles.readFromFile("Friends_" + thisChatId + "_Type.txt", AppInfo.context).replace("\n", ""));

                    ArrayListFriends.MessageList.set(indexOfChatId, thisChatId);
                    ArrayListFriends.NewMessageIndicatorList.set(indexOfChatId, "false");

                    AppInfo.friendsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        // Reads once; later messages are picked up only by the next call from onChildAdded or
        // onStart.
        query.addListenerForSingleValueEvent(valueEventListener);
    }
}
