/*
 * Binds chat-request messages to RecyclerView rows from caller-supplied lists read at the same
 * index, with MessageList setting the row count, so the other lists must be at least that long.
 * Each row inflates one layout holding text, image and audio sections. onBindViewHolder shows one
 * section by TypeList and picks the sent or received variant by comparing FromList with MyUserId,
 * and text also has a third variant for the sender value "Participant". Images are blurred and
 * loaded through Picasso from cache first, with a retry that may use the network. Taps on images
 * or play buttons open ViewImage or ListenToVoiceMessage, but only while
 * NetworkStateUtility.networkState is 1.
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
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarix.tuktuk.network.NetworkStateUtility;
import com.github.captain_miao.optroundcardview.OptRoundCardView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.picasso.transformations.BlurTransformation;

/**
 * Uses a single view type, so every row carries all sections and onBindViewHolder hides the ones
 * it does not need.
 */
public class ChatRequestChatAdapter extends RecyclerView.Adapter<ChatRequestChatAdapter.ChatRequestChatViewHolder> {


    private Context                context;
    /**
     * Sender value per row: a value equal to MyUserId draws the row as sent, the literal
     * "Participant" selects the participant text card, and anything else is drawn as received.
     */
    private ArrayList<String>      FromList;
    /**
     * Per row, this is the text body for text messages, or the media URL for image and audio
     * messages, which Picasso loads or the opened screen receives.
     */
    private ArrayList<String>      MessageList;
    /**
     * Epoch milliseconds as decimal strings, parsed with Long.parseLong on every bind, so a
     * non-numeric entry throws NumberFormatException.
     */
    private ArrayList<String>      TimeStampList;
    /**
     * Handled values are "Text", "Image" and "Audio", matched case-sensitively with equals.
     */
    private ArrayList<String>      TypeList;
    /**
     * For audio rows, this is the clip length in milliseconds as an int-parsable string, shown as
     * mm:ss and also passed raw to the player.
     */
    private ArrayList<String>      ExtraList;
    private ArrayList<String>      MetaList;
    /**
     * Marks a row as sent when it equals that row's FromList entry.
     */
    private String                 MyUserId;

    /**
     * Stores the caller's list objects themselves rather than copies, so later changes to them
     * appear here once the caller notifies the adapter.
     */
    public ChatRequestChatAdapter(Context context,
                                  ArrayList<String> fromList,
                                  ArrayList<String> messageList,
                                  ArrayList<String> timeStampList,
                                  ArrayList<String> typeList,
                                  ArrayList<String> extraList,
                                  ArrayList<String> metaList,
                                  String myUserId)
    {
        this.context       = context;
        this.FromList      = fromList;
        this.MessageList   = messageList;
        this.TimeStampList = timeStampList;
        this.TypeList      = typeList;
        this.ExtraList     = extraList;
        this.MetaList      = metaList;
        this.MyUserId      = myUserId;
    }


    /**
     * Looks up every view of the shared row layout once per inflated row, so binding only toggles
     * visibility and fills in content. Only text has a participant card; image and audio have just
     * sent and received cards.
     */
    class ChatRequestChatViewHolder extends RecyclerView.ViewHolder
    {
        //Text
        RelativeLayout  textLayout;

        OptRoundCardView textReceivedLayout;
        OptRoundCardView textSentLayout;

        TextView        textReceivedMessage;
        TextView        textReceivedTime;
        TextView        textSentMessage;
        TextView        textSentTime;

        CardView textParticipantLayout;
        TextView textParticipantMessage;
        TextView textParticipantTime;


        //Image
        RelativeLayout  imageLayout;

        OptRoundCardView imageReceivedLayout;
        OptRoundCardView imageSentLayout;

        RoundedImageView imageReceived;
        TextView         imageReceivedTime;
        RoundedImageView imageSent;
        TextView         imageSentTime;




        //Audio
        RelativeLayout  audioLayout;

        OptRoundCardView audioReceivedLayout;
        OptRoundCardView audioSentLayout;

        TextView        audioReceivedTime;
        TextView        audioSentTime;

        ImageButton     audioReceivedPlayPause;
        ImageButton     audioSentPlayPause;

        TextView        audioReceivedTotalTime;
        TextView        audioSentTotalTime;


        public ChatRequestChatViewHolder(View view)
        {
            super(view);

            // Each id must exist in layout_for_single_message, because findViewById returns null
            // for a missing id and binding would then throw when it touches that field.
            textLayout                   = view.findViewById(R.id.TEXT_LAYOUT);
            textReceivedLayout           = view.findViewById(R.id.TEXT_MESSAGE_RECEIVED_LAYOUT);
            textSentLayout               = view.findViewById(R.id.TEXT_MESSAGE_SENT_LAYOUT);
            textReceivedMessage          = view.findViewById(R.id.TEXT_RECEIVED_MESSAGE);
            textReceivedTime             = view.findViewById(R.id.TEXT_RECEIVED_TIME);
            textSentMessage              = view.findViewById(R.id.TEXT_SENT_MESSAGE);
            textSentTime                 = view.findViewById(R.id.TEXT_SENT_TIME);

            textParticipantLayout        = view.findViewById(R.id.TEXT_MESSAGE_PARTICIPANT_LAYOUT);
            textParticipantMessage       = view.findViewById(R.id.TEXT_PARTICIPANT_MESSAGE);
            textParticipantTime          = view.findViewById(R.id.TEXT_PARTICIPANT_TIME);

            imageLayout                  = view.findViewById(R.id.IMAGE_LAYOUT);
            imageReceivedLayout          = view.findViewById(R.id.IMAGE_MESSAGE_RECEIVED_LAYOUT);
            imageSentLayout              = view.findViewById(R.id.IMAGE_MESSAGE_SENT_LAYOUT);
            imageReceived                = view.findViewById(R.id.IMAGE_RECEIVED_IMAGE);
            imageReceivedTime            = view.findViewById(R.id.IMAGE_RECEIVED_TIME);
            imageSent                    = view.findViewById(R.id.IMAGE_SENT_IMAGE);
            imageSentTime                = view.findViewById(R.id.IMAGE_SENT_TIME);

            audioLayout                  = view.findViewById(R.id.AUDIO_LAYOUT);
            audioReceivedLayout          = view.findViewById(R.id.AUDIO_MESSAGE_RECEIVED_LAYOUT);
            audioSentLayout              = view.findViewById(R.id.AUDIO_MESSAGE_SENT_LAYOUT);
            audioReceivedTime            = view.findViewById(R.id.AUDIO_RECEIVED_TIME);
            audioSentTime                = view.findViewById(R.id.AUDIO_SENT_TIME);
            audioReceivedPlayPause       = view.findViewById(R.id.AUDIO_RECEIVED_PLAY_PAUSE);
            audioSentPlayPause           = view.findViewById(R.id.AUDIO_SENT_PLAY_PAUSE);
            audioReceivedTotalTime       = view.findViewById(R.id.AUDIO_RECEIVED_TOTAL_TIME);
            audioSentTotalTime           = view.findViewById(R.id.AUDIO_SENT_TOTAL_TIME);

        }
    }

    /**
     * Formats whole seconds as zero-padded minutes and seconds, so 125 gives 2 and 5, shown as
     * "02:05". Minutes are not wrapped into hours, so 3725 shows as "62:05".
     */
    private String secondsToString(int pTime) {
        return String.format("%02d:%02d", pTime / 60, pTime % 60);
    }


    /**
     * Only MessageList decides the count, so binding position n also reads index n of the other
     * lists and throws if any of them is shorter.
     */
    @Override
    public int getItemCount()
    {
        return MessageList.size();
    }

    /**
     * Runs for every newly bound or recycled row, so each branch resets the visibility of every
     * view it uses. A TypeList value outside the three handled leaves the sections as the recycled
     * row last had them, although the click listeners below are still attached.
     */
    @Override
    public void onBindViewHolder(@NonNull final ChatRequestChatViewHolder holder, final int position)
    {
        //TEXT MESSAGE
        if (TypeList.get(position).equals("Text"))
        {
            // Hiding the other two sections is needed because the holder may have last shown a
            // different message type.
            holder.imageLayout.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.GONE);

            // The sender is tested against MyUserId before the "Participant" literal, so the sent
            // layout is used if both match.
            if (FromList.get(position).equals(MyUserId)) {
                // MESSAGE SENT...
                holder.textLayout.setVisibility(View.VISIBLE);
                // Both other text cards are hidden explicitly, since a recycled holder may still
                // show the participant or received card.
                holder.textReceivedLayout.setVisibility(View.GONE);
                holder.textParticipantLayout.setVisibility(View.GONE);
                holder.textSentLayout.setVisibility(View.VISIBLE);
                holder.textSentMessage.setText(MessageList.get(position));

                // The "hh:mm a" pattern gives a 12-hour clock with an AM/PM marker, using the
                // device's default time zone and locale. The date is dropped, so messages from
                // different days show only their time.
                long TimeStampTemp = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
                String time = dateFormat.format(new Date(TimeStampTemp));
                holder.textSentTime.setText(time);
            }




            else if (FromList.get(position).equals("Participant")) {
                // Participant MESSAGE SENT...
                holder.textLayout.setVisibility(View.VISIBLE);
                holder.textSentLayout.setVisibility(View.GONE);
                holder.textReceivedLayout.setVisibility(View.GONE);
                holder.textParticipantLayout.setVisibility(View.VISIBLE);


                holder.textParticipantMessage.setText(MessageList.get(position));

                long TimeStampTemp = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
                String time = dateFormat.format(new Date(TimeStampTemp));
                holder.textParticipantTime.setText(time);
            }




            else {
                // MESSAGE RECEIVED...
                holder.textLayout.setVisibility(View.VISIBLE);
                holder.textSentLayout.setVisibility(View.GONE);
                holder.textParticipantLayout.setVisibility(View.GONE);
                holder.textReceivedLayout.setVisibility(View.VISIBLE);

                holder.textReceivedMessage.setText(MessageList.get(position));

                long TimeStampTemp = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
                String time = dateFormat.format(new Date(TimeStampTemp));
                holder.textReceivedTime.setText(time);
            }
        }

        //IMAGE MESSAGE
        else if (TypeList.get(position).equals("Image")) {
            // Image rows have no participant variant, so a "Participant" sender is drawn as
            // received.
            holder.textLayout.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.VISIBLE);
            holder.audioLayout.setVisibility(View.GONE);

            if (FromList.get(position).equals(MyUserId)) {
                // MESSAGE SENT...
                holder.imageReceivedLayout.setVisibility(View.GONE);
                holder.imageSentLayout.setVisibility(View.VISIBLE);

                // Picasso.get() returns the shared instance, so turning off logging and debug
                // indicators here affects every Picasso load in the app.
                Picasso picass = Picasso.get();
                picass.setLoggingEnabled(false);
                picass.setIndicatorsEnabled(false);
                // The first attempt uses NetworkPolicy.OFFLINE, which reads only from Picasso's
                // caches. A cache miss ends in onError, which repeats the load without that policy
                // so it may fetch over the network. Both loads apply the same blur, radius 15 with
                // sampling 2, so the image in the row is always blurred.
                picass.load(MessageList.get(position)).transform(new BlurTransformation(context, 15, 2)).networkPolicy(NetworkPolicy.OFFLINE).into(holder.imageSent, new Callback() {
                    @Override
                    public void onSuccess() {
                        // IMAGE LOADED FROM CACHE IF AVAILABLE
                    }

                    @Override
                    public void onError(Exception e) {
                        // TRY AGAIN IF IMAGE NOT AVAILABLE IN CACHE
                        Picasso picass = Picasso.get();
                        picass.setLoggingEnabled(false);
                        picass.setIndicatorsEnabled(false);
                        // The retry reads the position captured at bind time, not the holder's
                        // current adapter position as the click handlers do.
                        picass.load(MessageList.get(position)).transform(new BlurTransformation(context, 15, 2)).into(holder.imageSent);
                    }
                });

                long TimeStampTemp = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
                String time = dateFormat.format(new Date(TimeStampTemp));
                holder.imageSentTime.setText(time);
            }
            else {
                // MESSAGE RECEIVED...
                holder.imageReceivedLayout.setVisibility(View.VISIBLE);
                holder.imageSentLayout.setVisibility(View.GONE);

                Picasso picass = Picasso.get();
                picass.setLoggingEnabled(false);
                picass.setIndicatorsEnabled(false);
                // Uses the same cache-first load and network retry as the sent branch, into the
                // received image view.
                picass.load(MessageList.get(position)).transform(new BlurTransformation(context, 15, 2)).networkPolicy(NetworkPolicy.OFFLINE).into(holder.imageReceived, new Callback() {
                    @Override
                    public void onSuccess() {
                        // IMAGE LOADED FROM CACHE IF AVAILABLE
                    }

                    @Override
                    public void onError(Exception e) {
                        // TRY AGAIN IF IMAGE NOT AVAILABLE IN CACHE
                        Picasso picass = Picasso.get();
                        picass.setLoggingEnabled(false);
                        picass.setIndicatorsEnabled(false);
                        picass.load(MessageList.get(position)).transform(new BlurTransformation(context, 15, 2)).into(holder.imageReceived);
                    }
                });

                long TimeStampTemp = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
                String time = dateFormat.format(new Date(TimeStampTemp));
                holder.imageReceivedTime.setText(time);
            }
        }
        //AUDIO MESSAGE
        else if (TypeList.get(position).equals("Audio"))
        {
            // Audio rows also have no participant variant, so any sender other than MyUserId is
            // drawn as received.
            holder.textLayout.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.VISIBLE);

            if (FromList.get(position).equals(MyUserId))
            {
                // MESSAGE SENT...
                holder.audioReceivedLayout.setVisibility(View.GONE);
                holder.audioSentLayout.setVisibility(View.VISIBLE);

                long TimeStampTemp = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
                String time = dateFormat.format(new Date(TimeStampTemp));
                holder.audioSentTime.setText(time);

                // Integer division truncates the millisecond length to whole seconds, so "65999"
                // becomes 65 and shows as "01:05". Integer.parseInt throws on an empty or
                // non-numeric value.
                String MillisecondsRaw = ExtraList.get(position);
                int milliseconds = Integer.parseInt(MillisecondsRaw);
                int seconds = milliseconds / 1000;
                String timestamp = secondsToString(seconds);
                holder.audioSentTotalTime.setText(timestamp);

            }
            else
            {
                // MESSAGE RECEIVED...
                holder.audioSentLayout.setVisibility(View.GONE);
                holder.audioReceivedLayout.setVisibility(View.VISIBLE);

                long TimeStampTemp = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
                String time = dateFormat.format(new Date(TimeStampTemp));
                holder.audioReceivedTime.setText(time);

                String MillisecondsRaw = ExtraList.get(position);
                int milliseconds = Integer.parseInt(MillisecondsRaw);
                int seconds = milliseconds / 1000;
                String timestamp = secondsToString(seconds);
                holder.audioReceivedTotalTime.setText(timestamp);
            }
        }

        // Only a network state of 1 counts as connected
        holder.imageReceived.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Listeners are attached on every bind, whatever the row type, and each replaces
                // the previous listener on the same view. The position is read at tap time, so it
                // follows inserts and removals made since binding.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                if (NetworkStateUtility.networkState != 1)
                {
                    // A centred short toast is the only response when the state is not 1; no
                    // Intent is built.
                    Toast toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else {
                    // ViewImage receives the full, unblurred URL under IMAGE_URL and is started
                    // from the context passed to the constructor.
                    Intent intent = new Intent(context, ViewImage.class);
                    // getAdapterPosition() returns NO_POSITION (-1) while the row is being
                    // removed or rebound; the tap is ignored then, as get(-1) would throw.
                    String MediaUrl = MessageList.get(holder.getAdapterPosition());
                    intent.putExtra("IMAGE_URL", MediaUrl);
                    context.startActivity(intent);
                }
            }
        });

        // Uses the same tap handling as the received image, for the sent image view.
        holder.imageSent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                if (NetworkStateUtility.networkState != 1)
                {
                    Toast toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else {
                    Intent intent = new Intent(context, ViewImage.class);
                    String MediaUrl = MessageList.get(holder.getAdapterPosition());
                    intent.putExtra("IMAGE_URL", MediaUrl);
                    context.startActivity(intent);
                }
            }
        });


        // Audio taps open ListenToVoiceMessage with the clip URL and the raw millisecond string
        // from ExtraList, not the mm:ss text shown in the row.
        holder.audioReceivedPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                if (NetworkStateUtility.networkState != 1)
                {
                    Toast toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else {
                    Intent intent = new Intent(context, ListenToVoiceMessage.class);
                    String MediaUrl = MessageList.get(holder.getAdapterPosition());
                    intent.putExtra("AUDIO_URL", MediaUrl);
                    // Uses the same current position as the URL, so MessageList and ExtraList must
                    // stay aligned for the duration to match the clip.
                    String AudioTotalTime = ExtraList.get(holder.getAdapterPosition());
                    intent.putExtra("AUDIO_TOTAL_TIME", AudioTotalTime);
                    context.startActivity(intent);
                }
            }
        });

        // Works the same as the received play button, for sent clips.
        holder.audioSentPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                if (NetworkStateUtility.networkState != 1)
                {
                    Toast toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else {
                    Intent intent = new Intent(context, ListenToVoiceMessage.class);
                    String MediaUrl = MessageList.get(holder.getAdapterPosition());
                    intent.putExtra("AUDIO_URL", MediaUrl);
                    String AudioTotalTime = ExtraList.get(holder.getAdapterPosition());
                    intent.putExtra("AUDIO_TOTAL_TIME", AudioTotalTime);
                    context.startActivity(intent);
                }
            }
        });

    }

    @NonNull
    @Override
    public ChatRequestChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Inflates the one shared row layout for every row, with attachToRoot false because
        // RecyclerView adds the view itself; viewType is not used.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_for_single_message, parent, false);
        return new ChatRequestChatViewHolder(view);
    }

}
