/*
 * Shows a chat transcript in a RecyclerView, one message per row, built from parallel lists that
 * share an index: sender id, content (text, or an image or audio URL), epoch-millisecond timestamp
 * as a string, type, and an extra value that holds the audio length in milliseconds. Every row
 * inflates one layout with text, image and audio sections, each holding a sent card and a received
 * card. Binding shows the section for the row's type and picks the card by comparing the sender
 * with MyUserId, hiding the rest because holders are reused. Received messages get a coloured name
 * tag from the shared ArrayListLiveChatParticipants lists, and taps on images or audio buttons
 * open a viewer only when NetworkStateUtility.networkState is 1.
 */
package com.sytarix.tuktuk;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarix.tuktuk.network.NetworkStateUtility;
import com.github.captain_miao.optroundcardview.OptRoundCardView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class ChatWithStrangerAdapter extends RecyclerView.Adapter<ChatWithStrangerAdapter.ChatWithStrangerViewHolder>
{
    private Context context;

    /**
     * Parallel per-message lists read at the same adapter position; getItemCount uses only
     * MessageList, so every list read during binding must have at least as many entries as
     * MessageList.
     */
    private ArrayList<String> FromList;
    private ArrayList<String> MessageList;
    private ArrayList<String> TimeStampList;
    private ArrayList<String> TypeList;
    private ArrayList<String> ExtraList;
    private ArrayList<String> MetaList;

    /**
     * Compared against each FromList entry: equal means the local user sent the message, which
     * selects the sent card; anything else selects the received card and the name-tag lookup.
     */
    private String MyUserId;

    /**
     * The lists are stored as the caller's own references, so edits the caller makes to them later
     * are what the next bind reads.
     */
    public ChatWithStrangerAdapter(Context context, ArrayList<String> FromList, ArrayList<String> MessageList, ArrayList<String> TimeStampList, ArrayList<String> TypeList, ArrayList<String> ExtraList, ArrayList<String> MetaList, String MyUserId)
    {
        this.context=context;

        this.FromList=FromList;
        this.MessageList=MessageList;
        this.TimeStampList=TimeStampList;
        this.TypeList=TypeList;
        this.ExtraList=ExtraList;
        this.MetaList=MetaList;

        this.MyUserId=MyUserId;
    }

    @NonNull
    @Override
    public ChatWithStrangerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view= LayoutInflater.from(context).inflate(R.layout.layout_for_messages,parent,false);
        return new ChatWithStrangerViewHolder(view);
    }

    /**
     * Turns whole seconds into zero-padded minutes:seconds with no hour field, so 125 gives
     * "02:05" and 3725 gives "62:05" rather than wrapping at an hour.
     */
    private String secondsToString(int pTime)
    {
        return String.format("%02d:%02d", pTime / 60, pTime % 60);
    }

    @Override
    public void onBindViewHolder(@NonNull final ChatWithStrangerViewHolder holder, final int position)
    {
        // Dispatches on the type string; a type other than Text, Image or Audio changes no section
        // visibility, so the row keeps whatever its previous use showed.
        if(TypeList.get(position).equals("Text"))
        {
            holder.imageLayout.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.GONE);

            // Received text: the name tag is hidden first so a reused holder does not keep an
            // earlier sender's name when the lookup below finds none.
            if(!FromList.get(position).equals(MyUserId))
            {
                holder.receivedTextNameTag.setVisibility(View.GONE);

                holder.textLayout.setVisibility(View.VISIBLE);

                holder.sentTextCard.setVisibility(View.GONE);
                holder.receivedTextCard.setVisibility(View.VISIBLE);

                holder.receivedTextMessage.setText(MessageList.get(position));

                // The stored string is parsed as epoch milliseconds and shown as 12-hour time with
                // an AM/PM marker in the device's default zone; a non-numeric value throws
                // NumberFormatException out of the bind.
                long time=Long.parseLong(TimeStampList.get(position));
                DateFormat simple=new SimpleDateFormat("hh:mm a");
                holder.receivedTextTime.setText(simple.format(new Date(time)));

                // The sender is looked up by index in the shared participant lists, so NameList
                // and ColorList must line up with UserIdList; -1 (unknown sender) or a name of a
                // single space leaves the tag hidden.
                int index=ArrayListLiveChatParticipants.UserIdList.indexOf(FromList.get(position));
                if(index>-1)
                {
                    if(!ArrayListLiveChatParticipants.NameList.get(index).equals(" "))
                    {
                        holder.receivedTextNameTag.setVisibility(View.VISIBLE);
                        holder.receivedTextNameTag.setText(ArrayListLiveChatParticipants.NameList.get(index));
                        holder.receivedTextNameTag.setTextColor(ArrayListLiveChatParticipants.ColorList.get(index));
                    }
                }
            }
            else
            {
                // Sent messages have no name tag, so only the two cards are toggled here.
                holder.textLayout.setVisibility(View.VISIBLE);

                holder.receivedTextCard.setVisibility(View.GONE);
                holder.sentTextCard.setVisibility(View.VISIBLE);

                holder.sentTextMessage.setText(MessageList.get(position));

                long time=Long.parseLong(TimeStampList.get(position));
                DateFormat simple=new SimpleDateFormat("hh:mm a");
                holder.sentTextTime.setText(simple.format(new Date(time)));
            }
        }
        else if(TypeList.get(position).equals("Image"))
        {
            holder.textLayout.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.VISIBLE);
            holder.audioLayout.setVisibility(View.GONE);

            // Received image: same card and name-tag handling as received text, with a blurred
            // picture instead of text.
            if(!FromList.get(position).equals(MyUserId))
            {
                holder.receivedImageNameTag.setVisibility(View.GONE);

                holder.sentImageCard.setVisibility(View.GONE);
                holder.receivedImageCard.setVisibility(View.VISIBLE);

                // Picasso.get returns the shared instance; logging and debug indicators are
                // switched off on it before each load.
                Picasso picasso=Picasso.get();
                picasso.setLoggingEnabled(false);
                picasso.setIndicatorsEnabled(false);

                // The image at the message URL is blurred with radius 15 and downsampling 2;
                // NetworkPolicy.OFFLINE makes this first attempt read only from Picasso's caches,
                // so an image seen before appears without a network request.
                picasso.load(MessageList.get(position))
                        .transform(new BlurTransformation(context,15,2))
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(holder.receivedImage,new com.squareup.picasso.Callback()
                {
                    @Override
                    public void onSuccess()
                    {}
                    // A cache miss lands here, and the same blurred load is retried with the
                    // default network policy; the retry uses the position captured when this bind
                    // started.
                    @Override
                    public void onError(Exception e)
                    {
                        Picasso picasso=Picasso.get();
                        picasso.setLoggingEnabled(false);
                        picasso.setIndicatorsEnabled(false);

                        picasso.load( MessageList.get(position)).transform(new BlurTransformation(context,15,2)).into(holder.receivedImage);
                    }
                });

                long time=Long.parseLong(TimeStampList.get(position));
                DateFormat simple=new SimpleDateFormat("hh:mm a");
                holder.receivedImageTime.setText(simple.format(new Date(time)));

                int index=ArrayListLiveChatParticipants.UserIdList.indexOf(FromList.get(position));
                if(index>-1)
                {
                    if(!ArrayListLiveChatParticipants.NameList.get(index).equals(" "))
                    {
                        holder.receivedImageNameTag.setVisibility(View.VISIBLE);
                        holder.receivedImageNameTag.setText(ArrayListLiveChatParticipants.NameList.get(index));
                        holder.receivedImageNameTag.setTextColor(ArrayListLiveChatParticipants.ColorList.get(index));
                    }
                }
            }
            else
            {
                // Sent image: same two-step cache-then-network load as the received branch, into
                // the sent image view.
                holder.receivedImageCard.setVisibility(View.GONE);
                holder.sentImageCard.setVisibility(View.VISIBLE);

                Picasso picasso=Picasso.get();
                picasso.setLoggingEnabled(false);
                picasso.setIndicatorsEnabled(false);

                picasso.load(MessageList.get(position))
                        .transform(new BlurTransformation(context,15,2))
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(holder.sentImage,new com.squareup.picasso.Callback()
                {
                    @Override
                    public void onSuccess()
                    {}
                    @Override
                    public void onError(Exception e)
                    {
                        Picasso picasso=Picasso.get();
                        picasso.setLoggingEnabled(false);
                        picasso.setIndicatorsEnabled(false);

                        picasso.load( MessageList.get(position)).transform(new BlurTransformation(context,15,2)).into(holder.sentImage);
                    }
                });

                long time=Long.parseLong(TimeStampList.get(position));
                DateFormat simple=new SimpleDateFormat("hh:mm a");
                holder.sentImageTime.setText(simple.format(new Date(time)));
            }
        }
        else if(TypeList.get(position).equals("Audio"))
        {
            // Audio rows show only the send time and the message length; the audio itself is
            // fetched by ListenToVoiceMessage when the play button is tapped.
            holder.textLayout.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.VISIBLE);

            if(!FromList.get(position).equals(MyUserId))
            {
                holder.receivedAudioNameTag.setVisibility(View.GONE);

                holder.sentAudioCard.setVisibility(View.GONE);
                holder.receivedAudioCard.setVisibility(View.VISIBLE);

                long time=Long.parseLong(TimeStampList.get(position));
                DateFormat simple=new SimpleDateFormat("hh:mm a");
                SimpleDateFormat simpleTime=new SimpleDateFormat("mm:ss");

                holder.receivedAudioTime.setText(simple.format(new Date(time)));
                // ExtraList holds the length in milliseconds and integer division drops the
                // remainder: "65400" becomes 65 seconds and shows "01:05"; a non-numeric value
                // throws.
                holder.receivedAudioTotalTime.setText(secondsToString(Integer.parseInt(ExtraList.get(position))/1000));

                int index=ArrayListLiveChatParticipants.UserIdList.indexOf(FromList.get(position));
                if(index>-1)
                {
                    if(!ArrayListLiveChatParticipants.NameList.get(index).equals(" "))
                    {
                        holder.receivedAudioNameTag.setVisibility(View.VISIBLE);
                        holder.receivedAudioNameTag.setText(ArrayListLiveChatParticipants.NameList.get(index));
                        holder.receivedAudioNameTag.setTextColor(ArrayListLiveChatParticipants.ColorList.get(index));
                    }
                }
            }
            else
            {
                // Sent audio: same time and length display, with no name tag.
                holder.receivedAudioCard.setVisibility(View.GONE);
                holder.sentAudioCard.setVisibility(View.VISIBLE);

                long time=Long.parseLong(TimeStampList.get(position));
                DateFormat simple=new SimpleDateFormat("hh:mm a");
                SimpleDateFormat simpleTime=new SimpleDateFormat("mm:ss");

                holder.sentAudioTime.setText(simple.format(new Date(time)));
                holder.sentAudioTotalTime.setText(secondsToString(Integer.parseInt(ExtraList.get(position))/1000));
            }
        }

        // All four click listeners are set on every bind, whatever the row's type, and each
        // replaces the listener from the holder's previous use; hidden views get them too but
        // cannot be tapped.
        holder.receivedImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // A networkState of 1 is taken as connected; any other value only shows a centred
                // toast.
                if(NetworkStateUtility.networkState==1)
                {
                    Intent intent=new Intent(context,ViewImage.class);
                    // The position is read at click time with getAdapterPosition so it matches the
                    // row's current place after list changes; while it is -1 (the row is being
                    // removed or rebound) the tap is ignored, as get(-1) would throw.
                    intent.putExtra("IMAGE_URL", MessageList.get(holder.getAdapterPosition()));
                    context.startActivity(intent);
                }
                else
                {
                    Toast toast= Toast.makeText(context,"No Internet Connection",Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
            }
        });

        // Same guard as the received image: the position is read at click time and a removed or
        // rebinding row is ignored.
        holder.sentImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                if (NetworkStateUtility.networkState == 1)
                {
                    Intent intent = new Intent(context, ViewImage.class);
                    intent.putExtra("IMAGE_URL", MessageList.get(holder.getAdapterPosition()));
                    context.startActivity(intent);
                }
                else
                {
                    Toast toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        // Passes the audio URL and the raw millisecond length string, unconverted, to the player
        // screen.
        holder.receivedAudioPlayPause.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                if (NetworkStateUtility.networkState == 1)
                {
                    Intent intent=new Intent(context, ListenToVoiceMessage.class);
                    intent.putExtra("AUDIO_URL", MessageList.get(holder.getAdapterPosition()));
                    intent.putExtra("AUDIO_TOTAL_TIME",ExtraList.get(holder.getAdapterPosition()));
                    context.startActivity(intent);
                }
                else
                {
                    Toast toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        // Same as the received play button, for the local user's own voice messages.
        holder.sentAudioPlayPause.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                if (NetworkStateUtility.networkState == 1)
                {
                    Intent intent=new Intent(context, ListenToVoiceMessage.class);
                    intent.putExtra("AUDIO_URL", MessageList.get(holder.getAdapterPosition()));
                    intent.putExtra("AUDIO_TOTAL_TIME",ExtraList.get(holder.getAdapterPosition()));
                    context.startActivity(intent);
                }
                else
                {
                    Toast toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
    }

    /**
     * Row count comes from MessageList alone.
     */
    @Override
    public int getItemCount()
    {
        return MessageList.size();
    }

    /**
     * Looks up every child view once when the row is created, so binding only toggles visibility
     * and sets content on stored references.
     */
    class ChatWithStrangerViewHolder extends RecyclerView.ViewHolder
    {
        RelativeLayout textLayout;
        RelativeLayout imageLayout;
        RelativeLayout audioLayout;

        TextView receivedTextNameTag;
        TextView receivedImageNameTag;
        TextView receivedAudioNameTag;

        OptRoundCardView receivedTextCard;
        OptRoundCardView sentTextCard;
        OptRoundCardView receivedImageCard;
        OptRoundCardView sentImageCard;
        OptRoundCardView receivedAudioCard;
        OptRoundCardView sentAudioCard;

        ImageButton receivedAudioPlayPause;
        ImageButton sentAudioPlayPause;

        RoundedImageView receivedImage;
        RoundedImageView sentImage;

        TextView receivedTextMessage;
        TextView receivedTextTime;
        TextView sentTextMessage;
        TextView sentTextTime;

        TextView receivedImageTime;
        TextView sentImageTime;

        TextView receivedAudioTime;
        TextView sentAudioTime;

        TextView receivedAudioTotalTime;
        TextView sentAudioTotalTime;


        /**
         * Every id looked up here must exist in layout_for_messages; a missing one leaves its
         * field null and the first bind that touches it throws.
         */
        public ChatWithStrangerViewHolder(View itemView)
        {
            super(itemView);

            receivedTextNameTag=itemView.findViewById(R.id.M_TEXT_RECEIVED_NAME_TAG);
            receivedImageNameTag=itemView.findViewById(R.id.M_IMAGE_RECEIVED_NAME_TAG);
            receivedAudioNameTag=itemView.findViewById(R.id.M_AUDIO_RECEIVED_NAME_TAG);

            textLayout=itemView.findViewById(R.id.M_TEXT_LAYOUT);
            receivedTextCard=itemView.findViewById(R.id.M_TEXT_MESSAGE_RECEIVED_LAYOUT);
            sentTextCard=itemView.findViewById(R.id.M_TEXT_MESSAGE_SENT_LAYOUT);
            receivedTextMessage=itemView.findViewById(R.id.M_TEXT_RECEIVED_MESSAGE);
            receivedTextTime=itemView.findViewById(R.id.M_TEXT_RECEIVED_TIME);
            sentTextMessage=itemView.findViewById(R.id.M_TEXT_SENT_MESSAGE);
            sentTextTime=itemView.findViewById(R.id.M_TEXT_SENT_TIME);

            imageLayout=itemView.findViewById(R.id.M_IMAGE_LAYOUT);
            receivedImageCard=itemView.findViewById(R.id.M_IMAGE_MESSAGE_RECEIVED_LAYOUT);
            sentImageCard=itemView.findViewById(R.id.M_IMAGE_MESSAGE_SENT_LAYOUT);
            receivedImage=itemView.findViewById(R.id.M_IMAGE_RECEIVED_IMAGE);
            receivedImageTime=itemView.findViewById(R.id.M_IMAGE_RECEIVED_TIME);
            sentImage=itemView.findViewById(R.id.M_IMAGE_SENT_IMAGE);
            sentImageTime=itemView.findViewById(R.id.M_IMAGE_SENT_TIME);

            audioLayout=itemView.findViewById(R.id.M_AUDIO_LAYOUT);
            receivedAudioCard=itemView.findViewById(R.id.M_AUDIO_MESSAGE_RECEIVED_LAYOUT);
            sentAudioCard=itemView.findViewById(R.id.M_AUDIO_MESSAGE_SENT_LAYOUT);
            receivedAudioTime=itemView.findViewById(R.id.M_AUDIO_RECEIVED_TIME);
            sentAudioTime=itemView.findViewById(R.id.M_AUDIO_SENT_TIME);

            receivedAudioPlayPause=itemView.findViewById(R.id.M_AUDIO_RECEIVED_PLAY_PAUSE);
            sentAudioPlayPause=itemView.findViewById(R.id.M_AUDIO_SENT_PLAY_PAUSE);

            receivedAudioTotalTime=itemView.findViewById(R.id.M_AUDIO_RECEIVED_TOTAL_TIME);
            sentAudioTotalTime=itemView.findViewById(R.id.M_AUDIO_SENT_TOTAL_TIME);
        }
    }
}
