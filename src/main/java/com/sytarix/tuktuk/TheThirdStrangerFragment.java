/*
 * Shows the user's live chats in a RecyclerView backed by a shared LiveChatsAdapter and keeps the
 * parallel lists in ArrayListLiveChats in step with the Users/<id>/LiveChats node of Firebase
 * Realtime Database. setAdapter registers a child listener whose onChildAdded inserts a row at the
 * position given by its creation time, newest first, and then calls fetchLastMessage. That method
 * fills the row's timestamp, type, text and new-message flag from the chat's newest message.
 * Per-chat values are cached in files through LiveChatFiles and compared on the next fetch.
 * AppInfo.LiveChatsSet counts view creations, so the adapter and listener are set up once and
 * onStart refreshes rows on later visits.
 */
package com.sytarix.tuktuk;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarix.tuktuk.file.LiveChatFiles;
import com.sytarix.tuktuk.network.NetworkStateUtility;
import com.sytarix.tuktuk.user.User;
import com.sytarix.tuktuk.utilities.AppInfo;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Collections;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TheThirdStrangerFragment extends Fragment {

    private Typeface Thinfont;
    private Button search_random_chats;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private DatabaseReference Database;
    /**
     * Holds the key of the chat most recently seen by onChildAdded; fetchLastMessage takes the id
     * as a parameter, so each callback keeps the id it was started with.
     */
    private String chatId;
    private LiveChatFiles liveChatFiles=new LiveChatFiles();

    /**
     * Reads once, not as a live listener, only the newest child under Chats/<chatId>/Messages by
     * key order; the callback arrives later and writes into the row for chatId before notifying
     * the shared adapter.
     */
    private void fetchLastMessage(String chatId) {
        Database.child("Chats").child(chatId).child("Messages").orderByKey().limitToLast(1)
        .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Found by chat id, not by position, because onChildAdded may have moved rows
                // since the request was made; the chat may also have been removed meanwhile.
                int index=ArrayListLiveChats.ChatIdList.indexOf(chatId);
                if(index==-1){
                    return;
                }
                try {
                    // toString flattens the snapshot, and the appended "@" gives the lazy
                    // TimeStamp pattern an end to stop at: for a string ending "TimeStamp=123}}",
                    // the match is "TimeStamp=123}}@", and stripping "}}@" and "TimeStamp=" leaves
                    // "123".
                    String dataSnapshotValue=dataSnapshot.getValue().toString()+"@";
                    String timeStamp="default";
                    String type="default";
                    String message=" ";
                    Pattern timeStampTags=Pattern.compile("TimeStamp=(.*?)@");
                    Matcher timeStampMatcher=timeStampTags.matcher(dataSnapshotValue);
                    if(timeStampMatcher.find()){
                        timeStamp=timeStampMatcher.group().replace("}}@","").replace("TimeStamp=","");
                    }
                    // Type runs to the next comma, so "Type=text," yields "text"; the message lies
                    // between ", Message=" and ", From=", so ", Message=hi, From=" yields "hi".
                    // Unmatched fields keep their defaults.
                    Pattern typeTags=Pattern.compile("Type=(.*?),");
                    Matcher typeMatcher=typeTags.matcher(dataSnapshotValue);
                    if(typeMatcher.find()){
                        type=typeMatcher.group().replace(",","").replace("Type=","");
                    }
                    Pattern messageTags=Pattern.compile(", Message=(.*?), From=");
                    Matcher messageMatcher=messageTags.matcher(dataSnapshotValue);
                    if(messageMatcher.find()){
                        message=messageMatcher.group().replace(", Message=","").replace(", From=","");
                    }
                    ArrayListLiveChats.TimestampList.set(index,timeStamp);
                    ArrayListLiveChats.TypeList.set(index,type);
                    ArrayListLiveChats.MessageList.set(index,message);
                    String previousMessageFromFile=liveChatFiles.readFromFile("LiveChats_"+chatId
                            +"_Message.txt", AppInfo.context).replace("\n","");
                    // An unchanged message keeps the row flagged as unread only while the
                    // NewestMsgSeen file reads "false"; a different message flags it and resets
                    // that file to "false".
                    if(previousMessageFromFile.equals(message)){
                        String newestMsgSeenFromFile=liveChatFiles.readFromFile("LiveChats_"+chatId
                                +"_NewestMsgSeen.txt", AppInfo.context).replace("\n","");
                        if(newestMsgSeenFromFile.equals("false")){
                            ArrayListLiveChats.NewMessageIndicatorList.set(index,"true");
                        }else{
                            ArrayListLiveChats.NewMessageIndicatorList.set(index,"false");
                        }
                    }else{
                        ArrayListLiveChats.NewMessageIndicatorList.set(index,"true");
                        liveChatFiles.writeInFile("LiveChats_"+chatId
                                +"_NewestMsgSeen.txt", AppInfo.context,"false");
                    }

                    // The cache is rewritten only after the comparison above, so the next fetch
                    // compares against this message.
                    liveChatFiles.writeInFile("LiveChats_"+chatId
                            +"_TimeStamp.txt",AppInfo.context,timeStamp);
                    liveChatFiles.writeInFile("LiveChats_"+chatId
                            +"_Type.txt",AppInfo.context,type);
                    liveChatFiles.writeInFile("LiveChats_"+chatId
                            +"_Message.txt",AppInfo.context,message);
                    AppInfo.liveChatsAdapter.notifyDataSetChanged();
                }catch (Exception e){
                    // Any failure in the try lands here, including the null value of a chat with
                    // no messages. The timestamp comes from the cached file, or from the row's
                    // creation time when that file reads as the marker string, and the row shows
                    // the chat id as its text with no unread flag.
                    String exceptionCase=liveChatFiles.readFromFile("LiveChats_"+chatId
                            +"_TimeStamp.txt",AppInfo.context).replace("\n","");
                    if(exceptionCase.equals("exception123456789123456789")){
                        ArrayListLiveChats.TimestampList.set(index,
                                String.valueOf(ArrayListLiveChats.CreatedList.get(index)));
                    }else{
                        ArrayListLiveChats.TimestampList.set(index,
                                liveChatFiles.readFromFile("LiveChats_"+chatId
                                        +"_TimeStamp.txt",AppInfo.context).replace("\n",""));
                    }
                    ArrayListLiveChats.TypeList.set(index,"default");
                    ArrayListLiveChats.MessageList.set(index,chatId);
                    ArrayListLiveChats.NewMessageIndicatorList.set(index,"false");
                    AppInfo.liveChatsAdapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError){
            }
        });
    }

    /**
     * Firebase delivers onChildAdded for every existing child and then for later additions, so
     * this one listener both loads and maintains the list; onCreateView registers it only on the
     * first view creation.
     */
    private void setAdapter() {
        Database.child("Users").child(User.UserId)
                .child("LiveChats").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                chatId=dataSnapshot.getKey();
                String lastKnownCreated=liveChatFiles.readFromFile("LiveChats_"+chatId
                        +"_Created.txt", AppInfo.context).replace("\n","");
                int index;
                // The creation time comes from the local Created file unless that file reads as
                // the marker string; in that case it is taken from the snapshot's MetaData/Created
                // and cached. A non-numeric value makes parseLong throw.
                if(lastKnownCreated.equals("exception123456789123456789")){
                    long created=Long.parseLong(dataSnapshot.child("MetaData")
                            .child("Created").getValue().toString());
                    ArrayListLiveChats.CreatedList.add(created);
                    Collections.sort(ArrayListLiveChats.CreatedList, Collections.<Long> reverseOrder());
                    index=ArrayListLiveChats.CreatedList.indexOf(created);
                    liveChatFiles.writeInFile("LiveChats_" + chatId
                            + "_Created.txt", AppInfo.context, String.valueOf(created));
                }else{
                    long created=Long.parseLong(liveChatFiles.readFromFile("LiveChats_"+chatId
                            +"_Created.txt", AppInfo.context).replace("\n",""));
                    ArrayListLiveChats.CreatedList.add(created);
                    Collections.sort(ArrayListLiveChats.CreatedList, Collections.<Long> reverseOrder());
                    index=ArrayListLiveChats.CreatedList.indexOf(created);
                }
                // CreatedList is sorted in descending order, and the position of the new value
                // there becomes the insert index for the other lists, keeping all six aligned.
                // Example: [300, 100] plus 200 sorts to [300, 200, 100], so index 1. Equal
                // creation times resolve to the first match.
                ArrayListLiveChats.ChatIdList.add(index,chatId);
                ArrayListLiveChats.NewMessageIndicatorList.add(index,"false");
                ArrayListLiveChats.MessageList.add(index," ");
                ArrayListLiveChats.TypeList.add(index,"default");
                ArrayListLiveChats.TimestampList.add(index,"default");
                // The placeholders above stay until this asynchronous fetch returns and finds the
                // row again by id.
                fetchLastMessage(chatId);
                User.LiveChats++;
                AppInfo.liveChatsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                String chatId=dataSnapshot.getKey();
                // An id that is not in the list (its add failed) gives -1 and has no row.
                int index=ArrayListLiveChats.ChatIdList.indexOf(chatId);
                if(index==-1){
                    return;
                }
                // Removing at one index from all six lists keeps them aligned; the chat's cache
                // files are then deleted.
                ArrayListLiveChats.ChatIdList.remove(index);
                ArrayListLiveChats.NewMessageIndicatorList.remove(index);
                ArrayListLiveChats.MessageList.remove(index);
                ArrayListLiveChats.TypeList.remove(index);
                ArrayListLiveChats.TimestampList.remove(index);
                ArrayListLiveChats.CreatedList.remove(index);
                User.LiveChats--;
                AppInfo.liveChatsAdapter.notifyDataSetChanged();
                liveChatFiles.deleteThisFile("LiveChats_"+chatId+"_TimeStamp.txt", AppInfo.context);
                liveChatFiles.deleteThisFile("LiveChats_"+chatId+"_Type.txt", AppInfo.context);
                liveChatFiles.deleteThisFile("LiveChats_"+chatId+"_Message.txt", AppInfo.context);
                liveChatFiles.deleteThisFile("LiveChats_"+chatId+"_IWasWaitingName.txt", AppInfo.context);
                liveChatFiles.deleteThisFile("LiveChats_"+chatId+"_IWasSearchingName.txt", AppInfo.context);
                liveChatFiles.deleteThisFile("LiveChats_"+chatId+"_IWasWaitingId.txt", AppInfo.context);
                liveChatFiles.deleteThisFile("LiveChats_"+chatId+"_IWasSearchingId.txt", AppInfo.context);
                liveChatFiles.deleteThisFile("LiveChats_"+chatId+"_Created.txt", AppInfo.context);
                liveChatFiles.deleteThisFile("LiveChats_"+chatId+"_NewestMsgSeen.txt", AppInfo.context);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.fragment_the_third_stranger, container, false);

        Thinfont = Typeface.createFromAsset(getActivity().getAssets(),
                                "fonts/SFProText-Light.ttf");
        search_random_chats=view.findViewById(R.id.FTTS_SEARCH_RANDOM_CHATS);
        search_random_chats.setTypeface(Thinfont);
        Random rdm = new Random();
        // nextInt(10)+1 yields 1 to 10, and five of those values are even, so the button starts
        // enabled on about half of view creations.
        int rn=(rdm.nextInt(10)+1);
        if(rn%2==0) {
            search_random_chats.setEnabled(true);
        }else{
            search_random_chats.setEnabled(false);
        }

        search_random_chats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkStateUtility.networkState==1){
                    // This check counts live chats rather than User.Chats; while the nickname is a
                    // single space or the id is "default", the click shows nothing.
                    if(User.LiveChats<AppInfo.MaxEverything&&
                            !User.Nickname.equals(" ")&&!User.UserId.equals("default")){
                        Intent intent=new Intent(getActivity(),LookingForRandomChat.class);
                        startActivity(intent);
                    }else if(!User.Nickname.equals(" ")&&!User.UserId.equals("default")){
                        Toast toast = Toast.makeText(getActivity(), "You can currently hold only "
                                +AppInfo.MaxEverything
                                +" live chats. Please remove the live chats " +
                                "which doesn't interest you anymore to connect to new live chats.",
                                Toast.LENGTH_SHORT);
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

        recyclerView=view.findViewById(R.id.FTTS_RECYCLER_VIEW);
        recyclerView.setHasFixedSize(true);
        linearLayoutManager=new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        Database=FirebaseDatabase.getInstance().getReference();
        // Later views reuse the adapter built on the first creation, whose lists the already
        // registered listener keeps updating.
        AppInfo.LiveChatsSet++;
        if(AppInfo.LiveChatsSet==1){
            AppInfo.liveChatsAdapter=new LiveChatsAdapter(getActivity());
        }
        recyclerView.setAdapter(AppInfo.liveChatsAdapter);
        try {
            if(AppInfo.LiveChatsSet==1){
                setAdapter();
            }
        }catch (Exception e){
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On later visits existing chats fire no new onChildAdded, so each row's last message is
        // fetched again here; on the first visit onChildAdded already starts each fetch.
        if(AppInfo.LiveChatsSet>1){
            for(String chatId:ArrayListLiveChats.ChatIdList){
                fetchLastMessage(chatId);
            }
        }
        AppInfo.liveChatsAdapter.notifyDataSetChanged();
    }
}
