/*
 * Lists the user's live chats from parallel static lists in ArrayListLiveChats, all read at the
 * same position, with ChatIdList setting the row count. Each row shows a new-messages marker, a
 * last-message preview chosen by message type, and a time in "hh:mm a" taken from the last message
 * or, failing that, from the chat's creation. A message of a single space means the chat has no
 * message yet, and a message equal to the chat id means the chat has ended; both the row tap and
 * the options menu check these two cases. Tapping a running chat opens Intruder when
 * NetworkStateUtility.networkState is 1, and the menu's leave item removes the chat from the
 * user's list in Firebase and marks them as left in the chat's participant data.
 */
package com.sytarix.tuktuk;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarix.tuktuk.network.NetworkStateUtility;
import com.sytarix.tuktuk.user.User;
import com.sytarix.tuktuk.utilities.AppInfo;
import com.example.squircleview.SquircleView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LiveChatsAdapter extends RecyclerView.Adapter<LiveChatsAdapter.LiveChatsViewHolder> {
    /**
     * Root of the Firebase database; both writes in the leave handler start here.
     */
    private DatabaseReference Database = FirebaseDatabase.getInstance().getReference();
    private Context context;

    public LiveChatsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount(){
        // The message, type, timestamp, created and indicator lists are read at the same position,
        // so they must be at least as long as ChatIdList.
        return ArrayListLiveChats.ChatIdList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final LiveChatsViewHolder holder, final int position){

        // Only the exact string "false" hides the marker; any other value shows it.
        if (ArrayListLiveChats.NewMessageIndicatorList.get(position).equals("false")){
            holder.newMessagesText.setVisibility(View.GONE);
        }else {
            holder.newMessagesText.setVisibility(View.VISIBLE);
        }

        // A single-space message means there is no message yet, so the text stays empty rather
        // than keep what a recycled row showed.
        holder.messageText.setText("");
        if (!ArrayListLiveChats.MessageList.get(position).equals(" ")){
            // A message equal to the chat id marks a chat that has ended
            if (ArrayListLiveChats.MessageList.get(position).equals(ArrayListLiveChats.ChatIdList.get(position))){
                holder.messageText.setText("This live chat has ended.");
                // An ended chat hides the marker even when the indicator list says there are new
                // messages.
                holder.newMessagesText.setVisibility(View.GONE);
            }else {
                // Type "default" leaves the text empty, as does any type other than Text, Image
                // or Audio.
                if (!ArrayListLiveChats.TypeList.get(position).equals("default")){
                    if (ArrayListLiveChats.TypeList.get(position).equals("Text")){
                        holder.messageText.setText(ArrayListLiveChats.MessageList.get(position));
                    }else if (ArrayListLiveChats.TypeList.get(position).equals("Image")){
                        holder.messageText.setText("PHOTO");
                    }else if (ArrayListLiveChats.TypeList.get(position).equals("Audio")){
                        holder.messageText.setText("AUDIO");
                    }
                }
            }
        }

        // The timestamp is a string of epoch milliseconds; newlines are stripped before parsing,
        // so "123\n" parses as 123. "hh:mm a" gives a 12-hour clock with an AM/PM marker in the
        // default locale and time zone.
        if (!ArrayListLiveChats.TimestampList.get(position).equals("default")){
            long LastMessageTime = Long.parseLong(ArrayListLiveChats.TimestampList.get(position).replace("\n", ""));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
            holder.timeText.setText(simpleDateFormat.format(new Date(LastMessageTime)));
        }else {
            // When there is no message timestamp, the chat's creation time is used instead; this
            // list holds numbers, not strings.
            long LastMessageTime = ArrayListLiveChats.CreatedList.get(position);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
            holder.timeText.setText(simpleDateFormat.format(new Date(LastMessageTime)));
        }
        holder.timeText.setVisibility(View.VISIBLE);

        // Replaced on every bind; position is fixed at bind time and the lists are read again when
        // the row is tapped.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ArrayListLiveChats.MessageList.get(position).equals(" ")){
                    if (ArrayListLiveChats.MessageList.get(position).equals(ArrayListLiveChats.ChatIdList.get(position))){
                        Toast toast = Toast.makeText(context,"This live chat has ended.",Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                    }else {
                        // Any exception while starting the chat screen is dropped without feedback
                        // to the user.
                        try {
                            if (NetworkStateUtility.networkState == 1) {
                                Intent intent = new Intent(AppInfo.context, Intruder.class);
                                intent.putExtra("CHAT_ID", ArrayListLiveChats.ChatIdList.get(position));
                                // MY_ID carries the device's GSF Android id from UserDeviceInfo,
                                // not User.UserId.
                                intent.putExtra("MY_ID", UserDeviceInfo.getGsfAndroidId(AppInfo.context));
                                intent.putExtra("CAME_FROM","LIVE_CHATS");
                                context.startActivity(intent);
                            }else {
                                Toast toast = Toast.makeText(context,"No Internet Connection",Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER,0,0);
                                toast.show();
                            }
                        }catch (Exception e){}
                    }
                }
                // Runs on every tap, including taps on ended or empty chats, and rebinds all rows.
                notifyDataSetChanged();
            }
        });

        holder.optionMenuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(context,holder.optionMenuText);
                popupMenu.inflate(R.menu.lc_menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Only the leave item is handled; any other item does nothing and still
                        // returns false.
                        if (item.getItemId()==R.id.LCM_LEAVE_CHAT) {
                            try {
                                Toast toast;
                                if (NetworkStateUtility.networkState == 1) {
                                    // The chat is removed from Users/<UserId>/LiveChats whatever
                                    // state it is in; the participant update below is skipped for
                                    // chats that are empty or already ended.
                                    Database.child("Users").child(User.UserId).child("LiveChats").child(ArrayListLiveChats.ChatIdList.get(position)).removeValue();

                                    if (!ArrayListLiveChats.MessageList.get(position).equals(" ")){
                                        if (!ArrayListLiveChats.MessageList.get(position).equals(ArrayListLiveChats.ChatIdList.get(position))){
                                            Map map = new HashMap();
                                            map.put("IWasWaiting","left");
                                            map.put("IWasSearching","left");
                                            // setValue replaces the whole participant node with
                                            // these two "left" entries, so any other child under
                                            // it, such as KickedOut, is removed.
                                            Database.child("Chats").child(ArrayListLiveChats.ChatIdList.get(position)).child("LiveChatParticipants").child("Data").child(User.UserId).setValue(map);
                                        }
                                    }
                                    // Shown after the writes are requested; it does not wait for
                                    // Firebase to confirm them.
                                    toast = Toast.makeText(context, "Live Chat Ended", Toast.LENGTH_SHORT);
                                }else {
                                    toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                                }
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }catch (Exception e){
                                // Any failure while building the paths or writing, such as an
                                // index past the end of a list, shows this generic message
                                // instead.
                                Toast toast = Toast.makeText(context, "An error occurred", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                        return false;
                    }
                });
                popupMenu.show();
                // Rebinds all rows as soon as the menu opens, before the user has picked an item.
                notifyDataSetChanged();
            }
        });
    }

    @NonNull
    @Override
    public LiveChatsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType){
        // Inflated with the parent for layout parameters but not attached, as RecyclerView
        // attaches rows itself.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_for_single_live_chat,parent,false);
        LiveChatsViewHolder viewHolder = new LiveChatsViewHolder(view);
        return viewHolder;
    }

    class LiveChatsViewHolder extends RecyclerView.ViewHolder{
        SquircleView profilePic;
        TextView nameText,messageText,newMessagesText,timeText,optionMenuText;
        ConstraintLayout rootLayout;

        public LiveChatsViewHolder(View itemView) {
            super(itemView);
            profilePic=itemView.findViewById(R.id.LFSLC_PROFILE_PIC);
            nameText=itemView.findViewById(R.id.LFSLC_NAME);
            messageText=itemView.findViewById(R.id.LFSLC_MESSAGE);
            newMessagesText=itemView.findViewById(R.id.LFSLC_NEW_MESSAGES);
            timeText=itemView.findViewById(R.id.LFSLC_TIME);
            optionMenuText=itemView.findViewById(R.id.LFSLC_OPTION_MENU);
            rootLayout=itemView.findViewById(R.id.LFSLC_LAYOUT);
        }
    }
}
