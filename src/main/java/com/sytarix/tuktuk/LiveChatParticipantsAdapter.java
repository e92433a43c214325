/*
 * Binds the participant rows of one live chat from parallel static lists in
 * ArrayListLiveChatParticipants, all read at the same position, with UserIdList setting the row
 * count. A name of a single space hides the row; a position value other than "default" shows the
 * admin tag and dot, and an active value other than "default" shows that value as text. A long
 * press opens a full-screen options dialog, but only when the hosting activity is
 * ChatWithStranger. Its kick-out button writes "true" to the chosen participant's KickedOut node
 * under Chats/<ChatIdentity>/LiveChatParticipants/Data.
 */
package com.sytarix.tuktuk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class LiveChatParticipantsAdapter extends RecyclerView.Adapter<LiveChatParticipantsAdapter.LiveChatParticipantsViewHolder> {
    /**
     * Root of the Firebase database; the kick-out write builds its path from here.
     */
    private DatabaseReference Database = FirebaseDatabase.getInstance().getReference();

    private Activity activity;
    private String ChatIdentity;
    /**
     * Holds the most recently opened dialog; the kick-out handler dismisses whatever this field
     * holds when it is clicked.
     */
    private Dialog dialog;

    /**
     * Display.getSize reports the usable size in pixels; the dialog uses it to fill the screen.
     */
    public static int getScreenHeight(Activity activity) {
        Point size = new Point();
        Display display = activity.getWindowManager()
                .getDefaultDisplay();
        display.getSize(size);
        return size.y;
    }

    public static int getScreenWidth(Activity activity) {
        Point size = new Point();
        Display display = activity.getWindowManager()
                .getDefaultDisplay();
        display.getSize(size);
        return size.x;
    }

    public LiveChatParticipantsAdapter(Activity activity, String ChatIdentity) {
        this.activity = activity;
        this.ChatIdentity = ChatIdentity;
    }

    @Override
    public int getItemCount(){
        // Only UserIdList sets the count, so NameList, PositionList and ActiveList must be at
        // least as long or binding throws an index error.
        return ArrayListLiveChatParticipants.UserIdList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull LiveChatParticipantsViewHolder holder, final int position){
        if (!ArrayListLiveChatParticipants.NameList.get(position).equals(" ")) {
            holder.participantLayout.setVisibility(View.VISIBLE);

            // Any value other than "default" counts as an admin position.
            if (ArrayListLiveChatParticipants.PositionList.get(position).equals("default")){
                holder.adminTag.setVisibility(View.GONE);
                holder.adminDot.setVisibility(View.GONE);
            }else {
                holder.adminTag.setVisibility(View.VISIBLE);
                holder.adminDot.setVisibility(View.VISIBLE);
            }
            holder.nameText.setVisibility(View.VISIBLE);
            holder.nameText.setText(ArrayListLiveChatParticipants.NameList.get(position));
            if (ArrayListLiveChatParticipants.ActiveList.get(position).equals("default")){
                holder.nameDot.setVisibility(View.GONE);
                holder.activeText.setVisibility(View.GONE);
            }else {
                holder.nameDot.setVisibility(View.VISIBLE);
                holder.activeText.setVisibility(View.VISIBLE);
                holder.activeText.setText(ArrayListLiveChatParticipants.ActiveList.get(position));
            }
        }else {
            holder.participantLayout.setVisibility(View.GONE);
        }

        // Set again on every bind, replacing the last listener; position is fixed at bind time, so
        // the user id is read from whatever UserIdList holds at that index when the button is
        // pressed.
        holder.participantLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (activity instanceof ChatWithStranger){
                    dialog=new Dialog(activity);
                    dialog.setContentView(R.layout.dialog_options_for_live_chat_participant);

                    Button KickOut=dialog.findViewById(R.id.DOFLCP_KICK_OUT);
                    KickOut.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stores the string "true", not a boolean, at
                            // Chats/<ChatIdentity>/LiveChatParticipants/Data/<userId>/KickedOut.
                            Database.child("Chats").child(ChatIdentity).child("LiveChatParticipants").child("Data").child(ArrayListLiveChatParticipants.UserIdList.get(position)).child("KickedOut").setValue("true");
                            dialog.dismiss();
                        }
                    });

                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    // Multiplying by 1.0 keeps the full screen size, so the transparent dialog
                    // window covers the whole display.
                    dialog.getWindow().setLayout((int)(getScreenWidth(activity) * 1.0), (int)(getScreenHeight(activity) * 1.0));
                }
                // Reports the long press as not handled, in every case.
                return false;
            }
        });
    }

    @NonNull
    @Override
    public LiveChatParticipantsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType){
        // Inflated with the parent for layout parameters but not attached, as RecyclerView
        // attaches rows itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_for_single_participant,parent,false);
        return new LiveChatParticipantsViewHolder(view);
    }

    class LiveChatParticipantsViewHolder extends RecyclerView.ViewHolder{
        LinearLayout participantLayout;
        TextView adminTag,nameText,activeText;
        ImageView adminDot,nameDot;

        public LiveChatParticipantsViewHolder(View itemView) {
            super(itemView);
            participantLayout=itemView.findViewById(R.id.LFSP_PARTICIPANT);
            adminTag=itemView.findViewById(R.id.LFSP_ADMIN_TAG);
            nameText=itemView.findViewById(R.id.LFSP_NAME);
            activeText=itemView.findViewById(R.id.LFSP_ACTIVE);
            adminDot=itemView.findViewById(R.id.LFSP_ADMIN_DOT);
            nameDot=itemView.findViewById(R.id.LFSP_NAME_DOT);
        }
    }
}
