/*
 * Binds the friend chat list for a RecyclerView from parallel lists in ArrayListFriends that share
 * a position index. ChatIdList alone sets the item count, so every other list must be at least as
 * long. Each row shows a name, a last-message preview, a new-message indicator and a time,
 * branching on whether PartnerList holds "true" or "false". Tapping an active row whose fields are
 * all filled opens ChatWithStranger with the chat's identifiers as extras. The option menu removes
 * the friend by deleting Firebase entries for both users and the chat and writing "Close" to a
 * detection node.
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

import java.text.SimpleDateFormat;
import java.util.Date;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendsViewHolder>
{
    /**
     * Used to inflate rows, build toasts and the popup menu, and start the chat activity.
     */
    private Context context;

    /**
     * Root Firebase reference used only by the remove-friend writes.
     */
    private DatabaseReference Database = FirebaseDatabase.getInstance().getReference();

    public FriendsAdapter(Context c)
    {
        context = c;
    }

    @Override
    public int getItemCount()
    {
        return ArrayListFriends.ChatIdList.size();
    }

    /**
     * Looks up each row's views once per inflated item, so binding does not search the view tree
     * again.
     */
    class FriendsViewHolder extends RecyclerView.ViewHolder
    {
        SquircleView profilePic;
        TextView nameText;
        TextView messageText;
        TextView newMessageIndicator;
        TextView timeText;
        TextView optionMenuButton;

        ConstraintLayout itemLayout;

        public FriendsViewHolder (View itemView)
        {
            super(itemView);

            profilePic = itemView.findViewById(R.id.LFSC_PROFILE_PIC);
            nameText = itemView.findViewById(R.id.LFSC_NAME);
            messageText = itemView.findViewById(R.id.LFSC_MESSAGE);
            newMessageIndicator = itemView.findViewById(R.id.LFSC_NEW_MESSAGES);
            timeText = itemView.findViewById(R.id.LFSC_TIME);
            optionMenuButton = itemView.findViewById(R.id.LFSC_OPTION_MENU);

            itemLayout = itemView.findViewById(R.id.LFSC_LAYOUT);

        }
    }

    @NonNull
    @Override
    public FriendsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself. Passing the parent still
        // lets the row's layout parameters be resolved against it.
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.layout_for_single_chat, parent, false);

        return new FriendsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull FriendsViewHolder sc, int position)
    {
        // PartnerList holds the strings "true" or "false". Any other value skips every text and
        // visibility update, but the click listeners below are still attached.
        if (ArrayListFriends.PartnerList.get(position).equals("true"))
        {
            // "Un-named" is only a fallback. A name other than a single space " " overwrites it on
            // the next check, so " " marks a missing name. For example, friend id "default" with
            // name "Ann" shows "Ann".
            if (ArrayListFriends.FriendIdList.get(position).equals("default"))
            {
                sc.nameText.setText("Un-named");
            }

            if (!ArrayListFriends.NameList.get(position).equals(" "))
            {
                sc.nameText.setText(ArrayListFriends.NameList.get(position));
            }

            // Only the exact string "false" hides the indicator; any other value shows it.
            if (ArrayListFriends.NewMessageIndicatorList.get(position).equals("false"))
            {
                sc.newMessageIndicator.setVisibility(View.GONE);
            }
            else
            {
                sc.newMessageIndicator.setVisibility(View.VISIBLE);
            }

            if (!ArrayListFriends.MessageList.get(position).equals(" "))
            {
                // A message equal to the chat id marks a cleared history. This also hides the
                // indicator, overriding the check above.
                if (ArrayListFriends.MessageList.get(position).equals(ArrayListFriends.ChatIdList.get(position)))
                {
                    sc.messageText.setText("Chat history cleared.");
                    sc.newMessageIndicator.setVisibility(View.GONE);
                }
                else if (!ArrayListFriends.TypeList.get(position).equals("default"))
                {
                    // "Text" shows the message itself, while "Image" and "Audio" show fixed
                    // labels. Other types leave the preview text as it was.
                    if (ArrayListFriends.TypeList.get(position).equals("Text"))
                        sc.messageText.setText(ArrayListFriends.MessageList.get(position));
                    else if (ArrayListFriends.TypeList.get(position).equals("Image"))
                        sc.messageText.setText("PHOTO");
                    else if (ArrayListFriends.TypeList.get(position).equals("Audio"))
                        sc.messageText.setText("AUDIO");
                }
            }

            if (!ArrayListFriends.TimestampList.get(position).equals("default"))
            {
                // Newlines are stripped before parsing the epoch-millisecond string, so "\n123456"
                // parses to 123456. A non-numeric value throws NumberFormatException.
                long time = Long.parseLong(ArrayListFriends.TimestampList.get(position).replace("\n", ""));

                // "hh:mm a" gives a 12-hour time of day with an AM/PM marker in the default locale
                // and time zone, with no date. For example, 13:05 becomes "01:05 PM".
                SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
                Date date = new Date(time);
                sc.timeText.setText(formatter.format(date));
            }
            else
            {
                SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
                // Without a last-message timestamp, the row shows the time from CreatedList
                // instead.
                Date date = new Date(ArrayListFriends.CreatedList.get(position));
                sc.timeText.setText(formatter.format(date));
            }

            sc.timeText.setVisibility(View.VISIBLE);
        }
        else if (ArrayListFriends.PartnerList.get(position).equals("false"))
        {
            // In this branch the placeholder is keyed on the friend id "NULL" rather than
            // "default".
            if (ArrayListFriends.FriendIdList.get(position).equals("NULL"))
            {
                sc.nameText.setText("Un-named");
            }

            if (!ArrayListFriends.NameList.get(position).equals(" "))
            {
                sc.nameText.setText(ArrayListFriends.NameList.get(position));
            }

            sc.newMessageIndicator.setVisibility(View.GONE);

            // A removed friend always gets the fixed text and a hidden indicator, whatever the
            // last message was.
            sc.messageText.setText("You are removed from friends.");

            if (!ArrayListFriends.TimestampList.get(position).equals("default"))
            {
                long time = Long.parseLong(ArrayListFriends.TimestampList.get(position).replace("\n", ""));

                SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
                Date date = new Date(time);
                sc.timeText.setText(formatter.format(date));
            }
            else
            {
                SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
                Date date = new Date(ArrayListFriends.CreatedList.get(position));
                sc.timeText.setText(formatter.format(date));
            }

            sc.timeText.setVisibility(View.VISIBLE);
        }

        // The listener is created anew on every bind and captures the position from that bind.
        sc.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Removed friends only get a toast, and no chat is opened.
                if (ArrayListFriends.PartnerList.get(position).equals("false"))
                {
                    Toast blocked = Toast.makeText(context,"You are removed from friends.",Toast.LENGTH_SHORT);
                    blocked.setGravity(Gravity.CENTER,0,0);
                    blocked.show();
                }
                else if (!ArrayListFriends.NameList.get(position).equals(" ") &&
                        !ArrayListFriends.MessageList.get(position).equals(" ") &&
                        !ArrayListFriends.TimestampList.get(position).equals("default") &&
                        !ArrayListFriends.ReferenceList.get(position).equals("default") &&
                        !ArrayListFriends.GeneralIdList.get(position).equals("default") &&
                        !ArrayListFriends.FriendIdList.get(position).equals("default"))
                {
                    if (NetworkStateUtility.networkState==1)
                    {
                        // STRANGER_ID takes the GeneralIdList entry and PARTNER takes the friend
                        // id. USER_ID is the device identifier from UserDeviceInfo.
                        Intent move = new Intent(context,ChatWithStranger.class);
                        move.putExtra("CHAT_ID",ArrayListFriends.ChatIdList.get(position));
                        move.putExtra("USER_ID",UserDeviceInfo.getGsfAndroidId(context));
                        move.putExtra("STRANGER_ID",ArrayListFriends.GeneralIdList.get(position));
                        move.putExtra("What_You_Were_Doing",ArrayListFriends.ReferenceList.get(position));
                        move.putExtra("CAME_FROM","FRIENDS");
                        move.putExtra("PARTNER",ArrayListFriends.FriendIdList.get(position));
                        context.startActivity(move);
                    }
                    else
                    {
                        Toast noConnection = Toast.makeText(context,"No Internet Connection",Toast.LENGTH_SHORT);
                        noConnection.setGravity(Gravity.CENTER,0,0);
                        noConnection.show();
                    }
                }
                // Rebinds every row after any tap, whichever branch ran.
                notifyDataSetChanged();
            }
        });

        sc.optionMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The popup is anchored to the row's option button.
                PopupMenu popupMenu = new PopupMenu(context,sc.optionMenuButton);

                popupMenu.inflate(R.menu.f_menu);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem)
                    {
                        // Only the remove item is handled, and the listener returns false for
                        // every item.
                        if (menuItem.getItemId() == R.id.FM_REMOVE_FRIEND)
                        {
                            try
                            {
                                if (NetworkStateUtility.networkState==1)
                                {
                                    // Own side: the whole Friends/<friendId> entry is removed.
                                    // Friend's side: only MetaData/Partner under their
                                    // Friends/<UserId> is removed.
                                    Database.child("Users").child(User.UserId)
                                            .child("Friends").child(ArrayListFriends.FriendIdList.get(position))
                                            .removeValue();

                                    Database.child("Users").child(ArrayListFriends.FriendIdList.get(position))
                                            .child("Friends").child(User.UserId)
                                            .child("MetaData").child("Partner")
                                            .removeValue();

                                    // Deletes the entire chat node for this chat id.
                                    Database.child("Chats").child(ArrayListFriends.ChatIdList.get(position))
                                            .removeValue();

                                    // Writes "Close" to
                                    // Detection/Chats/<chatId>/<generalId>/Value.
                                    Database.child("Detection").child("Chats").child(ArrayListFriends.ChatIdList.get(position))
                                            .child(ArrayListFriends.GeneralIdList.get(position))
                                            .child("Value")
                                            .setValue("Close");

                                    // The Firebase writes are asynchronous, so this toast appears
                                    // once they are queued, not after they succeed.
                                    Toast removed = Toast.makeText(context,"Friend Removed",Toast.LENGTH_SHORT);
                                    removed.setGravity(Gravity.CENTER,0,0);
                                    removed.show();
                                }
                                else
                                {
                                    Toast noConnection = Toast.makeText(context,"No Internet Connection",Toast.LENGTH_SHORT);
                                    noConnection.setGravity(Gravity.CENTER,0,0);
                                    noConnection.show();
                                }
                            }
                            catch (Exception e){}
                        }
                        return false;
                    }
                });

                popupMenu.show();
                // This runs when the menu opens, before any item is chosen; the removal handler
                // itself does not refresh the list.
                notifyDataSetChanged();
            }
        });
    }
}
