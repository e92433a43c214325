/*
 * Keeps a chat list on screen in step with the signed-in user's "Chats" node in Firebase Realtime
 * Database, holding one row per chat across the parallel lists in ArrayListChats and mirroring
 * most fields into per-chat text files through ChatsFiles. A child listener added in setAdapter
 * inserts, updates and removes rows as chats appear, change or disappear. For each row it starts
 * two one-shot reads: fetchFromUserNode for the partner's name and GeneralId, and fetchLastMessage
 * for the newest message. Every change to the lists ends with notifyDataSetChanged on the shared
 * AppInfo.chatsAdapter. The listener and adapter are set up only on the first onCreateView, and
 * later views reuse them.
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

import com.sytarix.tuktuk.file.ChatsFiles;
import com.sytarix.tuktuk.user.User;
import com.sytarix.tuktuk.utilities.AppInfo;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatsFragment extends Fragment {

    /**
     * Reads, writes and deletes the per-chat cache files, named "Chats_<chatKey>_<field>.txt",
     * that let rows be rebuilt without asking the database again.
     */
    private ChatsFiles chatsFiles=new ChatsFiles();

    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Root reference of the Firebase database, assigned in onCreateView. Both fetch methods and
     * setAdapter need it set before they run.
     */
    private DatabaseReference Database;
    /**
     * Scratch values written by the child listener and read within the same callback.
     * fetchLastMessage gets chatId as a parameter, so its async callback keeps its own copy even
     * if a later child overwrites this field.
     */
    private String chatId;
    private String partnerId;

    /**
     * Looks up the partner's user node once and writes name and GeneralId into the row whose
     * PartnerIdList entry matches userId, caching both in files. The row is found again by indexOf
     * when the result arrives, because rows may have shifted since the call.
     */
    private void fetchFromUserNode(String userId){
        try {
            Database.child("Users").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // The chat may have been removed while the lookup was pending.
                    if(!ArrayListChats.PartnerIdList.contains(userId)){
                        return;
                    }
                    // Both values must be present. If either one is missing, the row shows
                    // "Deleted Account" and the GeneralId becomes "default".
                    String name=snapshot.child("Name").getValue(String.class);
                    String generalId=snapshot.child("GeneralId").getValue(String.class);
                    if((name!=null)&&(generalId!=null)){
                        int position=ArrayListChats.PartnerIdList.indexOf(userId);
                        ArrayListChats.NameList.set(position,name);ArrayListChats.GeneralIdList.set(position,generalId);
                        String chatKey=ArrayListChats.ChatIdList.get(position);
                        chatsFiles.writeInFile("Chats_"+chatKey+"_Name.txt",AppInfo.context,name);
                        chatsFiles.writeInFile("Chats_"+chatKey+"_GeneralId.txt",AppInfo.context,generalId);
                    }else{
                        int position=ArrayListChats.PartnerIdList.indexOf(userId);
                        ArrayListChats.NameList.set(position,"Deleted Account");ArrayListChats.GeneralIdList.set(position,"default");
                        String chatKey=ArrayListChats.ChatIdList.get(position);
                        chatsFiles.writeInFile("Chats_"+chatKey+"_Name.txt",AppInfo.context,"Deleted Account");
                        chatsFiles.writeInFile("Chats_"+chatKey+"_GeneralId.txt",AppInfo.context,"default");
                    }
                    // Redraws the list once, after both lists and files are updated.
                    AppInfo.chatsAdapter.notifyDataSetChanged();
                }
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            });
        }catch (Exception e){

        }
    }

    /**
     * Reads only the newest child under the chat's Messages and fills the row's timestamp, type,
     * text and new-message flag, writing each to the cache. If the chat has no messages,
     * getValue() returns null and toString() throws, so the catch branch fills the row instead.
     */
    private void fetchLastMessage(String chatKey){
        Database.child("Chats").child(chatKey).child("Messages").limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                int position=ArrayListChats.ChatIdList.indexOf(chatKey);
                // The chat may have been removed while the read was pending.
                if(position==-1){
                    return;
                }
                try{
                    // Pull timestamp, type and text of the last message out of the snapshot's string form
                    String temp=snapshot.getValue().toString()+"@";
                    // The tail "@" marks the end of the text for this pattern. For an example text
                    // ending "...TimeStamp=170}}@", the match is "TimeStamp=170}}@" and stripping
                    // gives "170". This works only while TimeStamp is the last key inside the two
                    // closing braces.
                    Pattern TimestampPattern=Pattern.compile("TimeStamp=(.*?)@");
                    Matcher timestampMatcher=TimestampPattern.matcher(temp);String timestamp="default";if(timestampMatcher.find()){timestamp=timestampMatcher.group().replace("}}@","").replace("TimeStamp=","");}
                    Pattern TypePattern=Pattern.compile("Type=(.*?),");
                    // The first "Type=...," in the text wins. For example, "Type=text,
                    // Message=..." gives "text". If nothing matches, the value stays "default".
                    Matcher typeMatcher=TypePattern.matcher(temp);String type="default";if(typeMatcher.find()){type=typeMatcher.group().replace(",","").replace("Type=","");}
                    Pattern MessagePattern=Pattern.compile(", Message=(.*?), From=");
                    // This needs Message to be followed directly by From. For ", Message=hi,
                    // From=" the result is "hi". Text that itself contains ", From=" is cut at its
                    // first occurrence.
                    Matcher messageMatcher=MessagePattern.matcher(temp);String message=" ";if(messageMatcher.find()){message=messageMatcher.group().replace(", Message=","").replace(", From=","");}
                    ArrayListChats.TimestampList.set(position,timestamp);
                    ArrayListChats.TypeList.set(position,type);
                    ArrayListChats.MessageList.set(position,message);
                    // If the cached text equals the fetched text, no new message has come in, so
                    // the flag follows the NewestMsgSeen file ("false" means not yet seen). A
                    // different text counts as new: the flag is shown and the file is reset to
                    // "false" until something else marks it seen.
                    if((chatsFiles.readFromFile("Chats_"+chatKey+"_Message.txt",AppInfo.context).replace("\n","")).equals(message)){
                        if((chatsFiles.readFromFile("Chats_"+chatKey+"_NewestMsgSeen.txt",AppInfo.context).replace("\n","")).equals("false")){
                            ArrayListChats.NewMessageIndicatorList.set(position,"true");
                        }else{
                            ArrayListChats.NewMessageIndicatorList.set(position,"false");
                        }
                    }else{
                        ArrayListChats.NewMessageIndicatorList.set(position,"true");
                        chatsFiles.writeInFile("Chats_"+chatKey+"_NewestMsgSeen.txt",AppInfo.context,"false");
                    }
                    // The cache is overwritten only after the comparison above, which needs the
                    // old message text.
                    chatsFiles.writeInFile("Chats_"+chatKey+"_TimeStamp.txt",AppInfo.context,timestamp);
                    chatsFiles.writeInFile("Chats_"+chatKey+"_Type.txt",AppInfo.context,type);
                    chatsFiles.writeInFile("Chats_"+chatKey+"_Message.txt",AppInfo.context,message);
                    AppInfo.chatsAdapter.notifyDataSetChanged();
                }catch (Exception e){
                    // readFromFile returns this sentinel when there is no cached timestamp. In
                    // that case the row falls back to its creation time from CreatedList, and
                    // otherwise it keeps the last cached timestamp.
                    if((chatsFiles.readFromFile("Chats_"+chatKey+"_TimeStamp.txt",AppInfo.context).replace("\n","")).equals("exception123456789123456789")){
                        ArrayListChats.TimestampList.set(position,String.valueOf(ArrayListChats.CreatedList.get(position)));
                    }else {
                        ArrayListChats.TimestampList.set(position, (chatsFiles.readFromFile("Chats_" + chatKey + "_TimeStamp.txt", AppInfo.context)).replace("\n", ""));
                    }
                    ArrayListChats.TypeList.set(position,"default");
                    // With no message to show, the row's message slot holds the chat key, and the
                    // new-message flag is cleared.
                    ArrayListChats.MessageList.set(position,chatKey);
                    ArrayListChats.NewMessageIndicatorList.set(position,"false");
                    AppInfo.chatsAdapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Adds a child listener on the user's Chats node. Firebase calls onChildAdded for each
     * existing child when the listener attaches, and then for each chat added later, so the
     * initial load and live updates share one path.
     */
    private void setAdapter(){
        Database.child("Users").child(User.UserId).child("Chats").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {
                // Only children that have MetaData/Me become rows. Other children are ignored,
                // which is why the changed and removed handlers check for index -1.
                String temp=snapshot.child("MetaData").child("Me").getValue(String.class);
                if (temp!=null){
                    String partner=snapshot.child("MetaData").child("Partner").getValue(String.class);
                    chatId=snapshot.getKey();
                    int position;
                    long createdTime;
                    // The sentinel means no creation time is cached yet. The time is then taken
                    // from MetaData/Created and stored. Otherwise the cached value is parsed, and
                    // it must be a valid long or parseLong throws.
                    if((chatsFiles.readFromFile("Chats_"+chatId+"_Created.txt",AppInfo.context).replace("\n","")).equals("exception123456789123456789")){
                        createdTime=Long.parseLong(snapshot.child("MetaData").child("Created").getValue().toString());
                        ArrayListChats.CreatedList.add(createdTime);
                        // CreatedList is kept newest first, and the new chat's row index is where
                        // its time lands. For example, [300, 100] plus 200 sorts to [300, 200,
                        // 100], so the index is 1. If another chat has the same time, indexOf
                        // returns the first match.
                        Collections.sort(ArrayListChats.CreatedList,Collections.reverseOrder());
                        position=ArrayListChats.CreatedList.indexOf(createdTime);
                        chatsFiles.writeInFile("Chats_"+chatId+"_Created.txt",AppInfo.context,String.valueOf(createdTime));
                    }else{
                        createdTime=Long.parseLong((chatsFiles.readFromFile("Chats_"+chatId+"_Created.txt",AppInfo.context)).replace("\n",""));
                        ArrayListChats.CreatedList.add(createdTime);
                        Collections.sort(ArrayListChats.CreatedList,Collections.reverseOrder());
                        position=ArrayListChats.CreatedList.indexOf(createdTime);
                    }
                    // Placeholders go into every parallel list at the same index before any async
                    // read starts, so the fetch callbacks always find a complete row.
                    ArrayListChats.ChatIdList.add(position,chatId);
                    if(partner!=null){
                        ArrayListChats.PartnerList.add(position,"true");
                    }else{
                        ArrayListChats.PartnerList.add(position,"false");
                    }
                    ArrayListChats.PartnerIdList.add(position,"default");
                    ArrayListChats.ReferenceList.add(position,"default");
                    ArrayListChats.NewMessageIndicatorList.add(position,"false");
                    ArrayListChats.MessageList.add(position," ");
                    ArrayListChats.TypeList.add(position,"default");
                    ArrayListChats.TimestampList.add(position,"default");
                    ArrayListChats.GeneralIdList.add(position,"default");
                    ArrayListChats.NameList.add(position," ");
                    // No cached PartnerId means the first sight of this chat, so partner data
                    // comes from the snapshot. After that, the cached files are used and the
                    // snapshot's PartnerId and Reference are not read again.
                    if((chatsFiles.readFromFile("Chats_"+chatId+"_PartnerId.txt",AppInfo.context).replace("\n","")).equals("exception123456789123456789")){
                        partnerId=snapshot.child("MetaData").child("PartnerId").getValue(String.class);
                        temp=snapshot.child("MetaData").child("Reference").getValue(String.class);
                        if((partnerId!=null)&&(temp!=null)){//Partner exists
                            chatsFiles.writeInFile("Chats_"+chatId+"_PartnerId.txt",AppInfo.context,partnerId);
                            ArrayListChats.PartnerIdList.set(position,partnerId);
                            chatsFiles.writeInFile("Chats_"+chatId+"_Reference.txt",AppInfo.context,temp);
                            ArrayListChats.ReferenceList.set(position,temp);
                            fetchFromUserNode(partnerId);
                        }else{
                            // "NULL" is stored as a marker for no partner id. Later loads check
                            // for it so they skip the user lookup.
                            chatsFiles.writeInFile("Chats_"+chatId+"_PartnerId.txt",AppInfo.context,"NULL");
                            ArrayListChats.PartnerIdList.set(position,"NULL");
                            if(temp!=null) {
                                chatsFiles.writeInFile("Chats_"+chatId+"_Reference.txt",AppInfo.context,temp);
                                ArrayListChats.ReferenceList.set(position,temp);
                            }else{
                                chatsFiles.writeInFile("Chats_"+chatId+"_Reference.txt",AppInfo.context,"default");
                            }
                        }
                    }else{
                        // The cached name and GeneralId are reused when present. Otherwise the
                        // user node is fetched, but only if a real partner id was cached.
                        ArrayListChats.PartnerIdList.set(position,(chatsFiles.readFromFile("Chats_"+chatId+"_PartnerId.txt",AppInfo.context)).replace("\n",""));
                        ArrayListChats.ReferenceList.set(position,(chatsFiles.readFromFile("Chats_"+chatId+"_Reference.txt",AppInfo.context)).replace("\n",""));
                        if(!(chatsFiles.readFromFile("Chats_"+chatId+"_Name.txt",AppInfo.context).replace("\n","")).equals("exception123456789123456789")){
                            ArrayListChats.NameList.set(position,(chatsFiles.readFromFile("Chats_"+chatId+"_Name.txt",AppInfo.context)).replace("\n",""));
                            ArrayListChats.GeneralIdList.set(position,(chatsFiles.readFromFile("Chats_"+chatId+"_GeneralId.txt",AppInfo.context)).replace("\n",""));
                        }else{
                            if(!(chatsFiles.readFromFile("Chats_"+chatId+"_PartnerId.txt",AppInfo.context).replace("\n","")).equals("NULL")){
                                fetchFromUserNode((chatsFiles.readFromFile("Chats_"+chatId+"_PartnerId.txt",AppInfo.context).replace("\n","")));
                            }
                        }
                    }
                    // The last message is always read fresh, even when everything else came from
                    // the cache.
                    fetchLastMessage(chatId);
                    User.Chats++;
                    AppInfo.chatsAdapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {
                // Handles changes to a chat's MetaData. A missing Partner clears the row's partner
                // flag. A present Partner with a PartnerId updates the id and its cache file, then
                // fetches the partner's name again.
                String changedKey=snapshot.getKey();
                int position =ArrayListChats.ChatIdList.indexOf(changedKey);
                // A child that was ignored on add has no row.
                if(position==-1){
                    return;
                }
                String temp=snapshot.child("MetaData").child("Partner").getValue(String.class);
                if(temp==null){
                    ArrayListChats.PartnerList.set(position,"false");
                }else{
                    partnerId=snapshot.child("MetaData").child("PartnerId").getValue(String.class);
                    if(partnerId!=null){
                        ArrayListChats.PartnerList.set(position,"true");
                        chatsFiles.writeInFile("Chats_"+changedKey+"_PartnerId.txt",AppInfo.context,partnerId);
                        ArrayListChats.PartnerIdList.set(position,partnerId);
                        fetchFromUserNode(partnerId);
                    }
                }
                AppInfo.chatsAdapter.notifyDataSetChanged();
            }
            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                String removedKey=snapshot.getKey();
                // The row index is looked up once and the same index is removed from every
                // parallel list, which keeps them aligned. A child that was ignored on add has no
                // row.
                int position =ArrayListChats.ChatIdList.indexOf(removedKey);
                if(position==-1){
                    return;
                }
                ArrayListChats.ChatIdList.remove(position);
                ArrayListChats.PartnerIdList.remove(position);
                ArrayListChats.ReferenceList.remove(position);
                ArrayListChats.NewMessageIndicatorList.remove(position);
                ArrayListChats.MessageList.remove(position);
                ArrayListChats.TypeList.remove(position);
                ArrayListChats.TimestampList.remove(position);
                ArrayListChats.GeneralIdList.remove(position);
                ArrayListChats.NameList.remove(position);
                // Passing an int index picks List.remove(int), so this removes by row position,
                // not by matching a Long value.
                ArrayListChats.CreatedList.remove(position);
                ArrayListChats.PartnerList.remove(position);
                User.Chats--;
                // All nine cache files for the chat are deleted. If a chat with the same key
                // appears again, it goes through the uncached path in onChildAdded.
                chatsFiles.deleteThisFile("Chats_"+removedKey+"_Name.txt",AppInfo.context);
                chatsFiles.deleteThisFile("Chats_"+removedKey+"_PartnerId.txt",AppInfo.context);
                chatsFiles.deleteThisFile("Chats_"+removedKey+"_Reference.txt",AppInfo.context);
                chatsFiles.deleteThisFile("Chats_"+removedKey+"_Message.txt",AppInfo.context);
                chatsFiles.deleteThisFile("Chats_"+removedKey+"_Type.txt",AppInfo.context);
                chatsFiles.deleteThisFile("Chats_"+removedKey+"_TimeStamp.txt",AppInfo.context);
                chatsFiles.deleteThisFile("Chats_"+removedKey+"_GeneralId.txt",AppInfo.context);
                chatsFiles.deleteThisFile("Chats_"+removedKey+"_Created.txt",AppInfo.context);
                chatsFiles.deleteThisFile("Chats_"+removedKey+"_NewestMsgSeen.txt",AppInfo.context);
                AppInfo.chatsAdapter.notifyDataSetChanged();
            }
            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey) {
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * Sets up the RecyclerView and the database reference each time the view is created. ChatsSet
     * counts these creations, and only the first one builds the shared adapter and attaches the
     * child listener. Later views reuse both, so rows are not added twice.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView=inflater.inflate(R.layout.fragment_chats,container,false);

        recyclerView=contentView.findViewById(R.id.FC_RECYCLER_VIEW);
        recyclerView.setHasFixedSize(true);
        linearLayoutManager=new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        Database= FirebaseDatabase.getInstance().getReference();

        AppInfo.ChatsSet++;
        if(AppInfo.ChatsSet==1){
            AppInfo.chatsAdapter=new ChatsAdapter(getActivity());
        }
        recyclerView.setAdapter(AppInfo.chatsAdapter);
        try{
            if(AppInfo.ChatsSet==1){
                setAdapter();
            }
        }catch (Exception e){

        }

        return  contentView;
    }

    /**
     * When the view has been created more than once, the existing rows came from before and their
     * last messages may be out of date, so each chat's newest message is read again. On the first
     * creation, onChildAdded already does this.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(AppInfo.ChatsSet>1){
            for(String element:ArrayListChats.ChatIdList){
                fetchLastMessage(element);
            }
        }
        AppInfo.chatsAdapter.notifyDataSetChanged();
    }

}
