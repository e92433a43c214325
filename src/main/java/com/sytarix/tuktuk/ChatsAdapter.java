/*
 * Lists the user's chats from static parallel lists in ArrayListChats, all indexed by adapter
 * position, with the row count taken from ChatIdList. Binding fills the name, last-message
 * preview, new-message badge and time, with one path for a partner still present ("true") and one
 * for a partner who left ("false"). Tapping a row opens ChatWithStranger when every needed field
 * is filled in and the network state is 1. The row's popup menu can end the chat, which removes
 * and writes nodes in the Firebase Realtime Database. Both tap handlers finish by calling
 * notifyDataSetChanged.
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
import com.example.squircleview.SquircleView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatsAdapter extends RecyclerView.Adapter<ChatsAdapter.ChatsViewHolder>
{
    private Context context;

    /**
     * Root reference of the default Firebase Realtime Database, used by the leave-chat action to
     * build child paths.
     */
    private DatabaseReference Database = FirebaseDatabase.getInstance().getReference();

    public ChatsAdapter(Context context)
    {
        this.context=context;
    }

    @NonNull
    @Override
    public ChatsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view= LayoutInflater.from(context).inflate(R.layout.layout_for_single_chat,parent,false);
        return new ChatsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ChatsViewHolder holder, final int position)
    {
        // PartnerList holds the strings "true" or "false"; any other value skips every view
        // update, so the reused row keeps its earlier contents.
        if(ArrayListChats.PartnerList.get(position).equals("true"))
        {
            // "default" as partner id gets a placeholder name, and a real name below overrides it;
            // if neither applies, the name view keeps the text from its previous use.
            if(ArrayListChats.PartnerIdList.get(position).equals("default"))
            {
                holder.nameView.setText("Un-named");
            }

            if(!ArrayListChats.NameList.get(position).equals(" "))
            {
                holder.nameView.setText(ArrayListChats.NameList.get(position));
            }


            if(ArrayListChats.NewMessageIndicatorList.get(position).equals("false"))
            {
                holder.newMessagesView.setVisibility(View.GONE);
            }
            else
            {
                holder.newMessagesView.setVisibility(View.VISIBLE);
            }


            if(!ArrayListChats.MessageList.get(position).equals(" "))
            {
                // A last message equal to the chat id marks a cleared history, which also hides
                // the new-message badge.
                if(ArrayListChats.MessageList.get(position).equals(ArrayListChats.ChatIdList.get(position)))
                {
                    holder.messageView.setText("Chat history cleared.");
                    holder.newMessagesView.setVisibility(View.GONE);
                }
                else if(!ArrayListChats.TypeList.get(position).equals("default"))
                {
                    if(ArrayListChats.TypeList.get(position).equals("Text"))
                    {
                        holder.messageView.setText(ArrayListChats.MessageList.get(position));
                    }
                    else if(ArrayListChats.TypeList.get(position).equals("Image"))
                    {
                        holder.messageView.setText("PHOTO");
                    }
                    else if (ArrayListChats.TypeList.get(position).equals("Audio"))
                    {
                        holder.messageView.setText("AUDIO");
                    }
                }
            }

            if(!ArrayListChats.TimestampList.get(position).equals("default"))
            {
                // Newlines are stripped before parsing; without a real last-message time, the
                // chat's creation time from CreatedList is shown instead.
                long time=Long.parseLong(ArrayListChats.TimestampList.get(position).replace("\n",""));
                DateFormat simple=new SimpleDateFormat("hh:mm a");
                holder.timeView.setText(simple.format(new Date(time)));
            }
            else
            {
                long time=ArrayListChats.CreatedList.get(position);
                DateFormat simple=new SimpleDateFormat("hh:mm a");
                holder.timeView.setText(simple.format(new Date(time)));
            }

            holder.timeView.setVisibility(View.VISIBLE);
        }
        else if(ArrayListChats.PartnerList.get(position).equals("false"))
        {
            // In the left-chat path the placeholder partner id is "NULL", not "default".
            if(ArrayListChats.PartnerIdList.get(position).equals("NULL"))
            {
                holder.nameView.setText("Un-named");
            }

            if(!ArrayListChats.NameList.get(position).equals(" "))
            {
                holder.nameView.setText(ArrayListChats.NameList.get(position));
            }


            // A departed partner always shows a fixed notice and no badge, whatever the last
            // message was.
            holder.newMessagesView.setVisibility(View.GONE);
            holder.messageView.setText("This person has left the chat.");

            if(!ArrayListChats.TimestampList.get(position).equals("default"))
            {
                long time=Long.parseLong(ArrayListChats.TimestampList.get(position).replace("\n",""));
                DateFormat simple=new SimpleDateFormat("hh:mm a");
                holder.timeView.setText(simple.format(new Date(time)));
            }
            else
            {
                long time=ArrayListChats.CreatedList.get(position);
                DateFormat simple=new SimpleDateFormat("hh:mm a");
                holder.timeView.setText(simple.format(new Date(time)));
            }

            holder.timeView.setVisibility(View.VISIBLE);
        }


        // Uses the position captured at bind time, not the holder's current adapter position.
        holder.chatLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(ArrayListChats.PartnerList.get(position).equals("false"))
                {
                    Toast toast=Toast.makeText(context,"This person has left the chat.",Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
                else if(!ArrayListChats.NameList.get(position).equals(" ") && !ArrayListChats.MessageList.get(position).equals(" ") && !ArrayListChats.TimestampList.get(position).equals("default") && !ArrayListChats.ReferenceList.get(position).equals("default") && !ArrayListChats.GeneralIdList.get(position).equals("default") && !ArrayListChats.PartnerIdList.get(position).equals("default"))
                {
                    if (NetworkStateUtility.networkState == 1)
                    {
                        Intent intent = new Intent(context, ChatWithStranger.class);
                        intent.putExtra("CHAT_ID", ArrayListChats.ChatIdList.get(position));
                        // The user id passed on is read from the device through
                        // UserDeviceInfo.getGsfAndroidId.
                        intent.putExtra("USER_ID", UserDeviceInfo.getGsfAndroidId(context));
                        intent.putExtra("STRANGER_ID", ArrayListChats.GeneralIdList.get(position));
                        intent.putExtra("What_You_Were_Doing", ArrayListChats.ReferenceList.get(position));
                        intent.putExtra("CAME_FROM", "CHATS");
                        intent.putExtra("PARTNER", ArrayListChats.PartnerIdList.get(position));
                        context.startActivity(intent);
                    }
                    else
                    {
                        Toast toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }

                // Runs after every tap whatever branch was taken, rebinding all rows so they pick
                // up changes in the static lists.
                notifyDataSetChanged();
            }
        });

        holder.optionMenuView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The popup is anchored to the row's option view and filled from the c_menu
                // resource.
                PopupMenu menu = new PopupMenu(context, holder.optionMenuView);
                menu.inflate(R.menu.c_menu);

                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        // Only the leave item is handled, and the method returns false in every
                        // case, so the click is not reported as consumed.
                        if (item.getItemId() == R.id.CM_LEAVE_CHAT)
                        {
                            try
                            {
                                Toast toast;

                                if (NetworkStateUtility.networkState == 1)
                                {
                                    // Four writes, none awaited: remove this user's entry for the
                                    // chat, remove the Partner metadata in the partner's entry,
                                    // delete the chat node, and set the detection value for this
                                    // chat and general id to "Close"; "Chat Ended" shows without
                                    // waiting for them to finish.
                                    Database.child("Users").child(User.UserId).child("Chats").child(ArrayListChats.ChatIdList.get(position)).removeValue();

                                    Database.child("Users").child(ArrayListChats.PartnerIdList.get(position)).child("Chats").child(ArrayListChats.ChatIdList.get(position)).child("MetaData").child("Partner").removeValue();
                                    Database.child("Chats").child(ArrayListChats.ChatIdList.get(position)).removeValue();
                                    Database.child("Detection").child("Chats").child(ArrayListChats.ChatIdList.get(position)).child(ArrayListChats.GeneralIdList.get(position)).child("Value").setValue("Close");

                                    toast = Toast.makeText(context, "Chat Ended", Toast.LENGTH_SHORT);
                                }else
                                {
                                    toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                                }

                                toast.setGravity(Gravity.CENTER,0,0);
                                toast.show();
                            }
                            catch (Exception e)
                            {}
                        }
                        return false;
                    }
                });

                menu.show();

                // Runs as soon as the menu opens, before any item is chosen, so it does not
                // reflect the outcome of the leave action.
                notifyDataSetChanged();
            }
        });
    }


    @Override
    public int getItemCount()
    {
        // Row count comes from ChatIdList; every other ArrayListChats list read at bind or click
        // time must be at least as long.
        return ArrayListChats.ChatIdList.size();
    }


    /**
     * Holds the row's views, looked up once from layout_for_single_chat; profilePic is looked up
     * but not set during binding.
     */
    class ChatsViewHolder extends RecyclerView.ViewHolder
    {
        SquircleView profilePic;
        TextView nameView;
        TextView messageView;
        TextView newMessagesView;
        TextView timeView;
        TextView optionMenuView;
        ConstraintLayout chatLayout;

        public ChatsViewHolder(View itemView)
        {
            super(itemView);

            profilePic=itemView.findViewById(R.id.LFSC_PROFILE_PIC);
            nameView=itemView.findViewById(R.id.LFSC_NAME);
            messageView=itemView.findViewById(R.id.LFSC_MESSAGE);
            newMessagesView=itemView.findViewById(R.id.LFSC_NEW_MESSAGES);
            timeView=itemView.findViewById(R.id.LFSC_TIME);
            optionMenuView=itemView.findViewById(R.id.LFSC_OPTION_MENU);
            chatLayout=itemView.findViewById(R.id.LFSC_LAYOUT);
        }
    }
}
