/*
 * Binds chat messages held in six parallel string lists to rows of one shared layout. Each row has
 * a text, an image and an audio section, and each section has a sent card and a received card.
 * onBindViewHolder picks the section from TypeList and picks the card by comparing FromList with
 * the user id captured at construction. It hides the rest and fills in the time and body. For
 * received items it also shows a sender name, looked up in ArrayListLiveChatParticipants or taken
 * from Intruder when MetaList marks the row. Image and audio taps open ViewImage or
 * ListenToVoiceMessage with the row's MessageList entry, but only while NetworkStateUtility
 * reports state 1.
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
import com.sytarix.tuktuk.user.User;
import com.github.captain_miao.optroundcardview.OptRoundCardView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class IntruderAdapter extends RecyclerView.Adapter<IntruderAdapter.IntruderViewHolder> {

    private Context context;

    /**
     * These lists are parallel and indexed by adapter position. For one item, FromList holds the
     * sender id, MessageList the text or the image or audio URL, TimeStampList epoch milliseconds
     * as a decimal string, TypeList "Text", "Image" or "Audio", ExtraList the audio length in
     * milliseconds, and MetaList an optional marker.
     */
    private ArrayList<String> FromList;
    private ArrayList<String> MessageList;
    private ArrayList<String> TimeStampList;
    private ArrayList<String> TypeList;
    private ArrayList<String> ExtraList;
    private ArrayList<String> MetaList;

    private String Right;
    private String Left;

    /**
     * Read from User.UserId once in the constructor, so later changes to User.UserId do not reach
     * this adapter. An item whose sender equals it is drawn as sent, and any other sender as
     * received.
     */
    private String MyUserId;


    /**
     * Keeps the caller's list objects rather than copies, so the owner's later additions appear
     * after it notifies this adapter. Every list must be at least as long as MessageList, because
     * getItemCount uses its size and binding reads the same position from all six.
     */
    public IntruderAdapter(Context context, ArrayList<String> fromList, ArrayList<String> messageList, ArrayList<String> timeStampList, ArrayList<String> typeList, ArrayList<String> extraList, ArrayList<String> metaList) {
        this.context = context;
        this.FromList = fromList;
        this.MessageList = messageList;
        this.TimeStampList = timeStampList;
        this.TypeList = typeList;
        this.ExtraList = extraList;
        this.MetaList = metaList;
        MyUserId = User.UserId;
    }


    @NonNull
    @Override
    public IntruderViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Every row uses the same layout whatever its type, so the view type argument is not
        // consulted. attachToRoot is false because RecyclerView attaches the row itself.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.layout_for_messages, viewGroup, false);

        return new IntruderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final IntruderViewHolder holder, final int position) {
        // Each branch first hides the other two sections, because a recycled holder may still show
        // a section that an earlier item of another type made visible. A type other than the three
        // known strings leaves the holder's sections exactly as they were.
        if (TypeList.get(position).equals("Text")) {
            holder.imageLayout.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.GONE);

            // The name tag starts hidden and is shown only if one of the lookups below finds a
            // name, so a recycled row never keeps a previous sender's name.
            if (!FromList.get(position).equals(MyUserId)) {
                // Received Message
                holder.textReceivedName.setVisibility(View.GONE);
                holder.textLayout.setVisibility(View.VISIBLE);
                holder.textSentLayout.setVisibility(View.GONE);
                holder.textReceivedLayout.setVisibility(View.VISIBLE);
                holder.textReceivedMessage.setText(MessageList.get(position));

                // The stored value is parsed as epoch milliseconds, and a non-numeric string
                // throws NumberFormatException out of binding. The pattern gives a 12-hour clock
                // with the default locale's AM/PM marker; for example, a local time of 14:05 shows
                // as "02:05 PM".
                long TimeStamp = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                holder.textReceivedTime.setText(simpleDateFormat.format(new Date(TimeStamp)));

                // The participant lists are parallel as well, so the sender's index in UserIdList
                // selects both its name and its color. A NameList entry of a single space counts
                // as no name, and the tag then stays hidden.
                int place = ArrayListLiveChatParticipants.UserIdList.indexOf(FromList.get(position));
                if (place > -1) {
                    if (!ArrayListLiveChatParticipants.NameList.get(place).equals(" ")) {
                        holder.textReceivedName.setVisibility(View.VISIBLE);
                        holder.textReceivedName.setText(ArrayListLiveChatParticipants.NameList.get(place));
                        holder.textReceivedName.setTextColor(ArrayListLiveChatParticipants.ColorList.get(place));
                    }
                }

                // A MetaList marker replaces the participant name with the name stored in
                // Intruder. This check runs after the participant lookup, so the marker's name
                // wins when both apply.
                String Meta = MetaList.get(position);
                if (Meta.equals("IWasWaiting")) {
                    if (!Intruder.IWasWaitingName.equals(" ")) {
                        holder.textReceivedName.setVisibility(View.VISIBLE);
                        holder.textReceivedName.setText(Intruder.IWasWaitingName);
                        // indexOf returns -1 when that id is not among the participants, which
                        // makes get throw. The catch leaves the name shown in whatever color the
                        // view already had.
                        try {
                            holder.textReceivedName.setTextColor(ArrayListLiveChatParticipants.ColorList.get(ArrayListLiveChatParticipants.UserIdList.indexOf(Intruder.IWasWaitingId)));
                        } catch (Exception e) {
                            // Do Nothing
                        }
                    }
                } else if (Meta.equals("IWasSearching")) {
                    if (!Intruder.IWasSearchingName.equals(" ")) {
                        holder.textReceivedName.setVisibility(View.VISIBLE);
                        holder.textReceivedName.setText(Intruder.IWasSearchingName);
                        try {
                            holder.textReceivedName.setTextColor(ArrayListLiveChatParticipants.ColorList.get(ArrayListLiveChatParticipants.UserIdList.indexOf(Intruder.IWasSearchingId)));
                        } catch (Exception e) {
                            // Do Nothing
                        }
                    }
                }

            } else {
                // Sent Message
                holder.textLayout.setVisibility(View.VISIBLE);
                // Sent items have no name tag. The received card that contains the tag is hidden
                // instead of resetting the tag itself.
                holder.textReceivedLayout.setVisibility(View.GONE);
                holder.textSentLayout.setVisibility(View.VISIBLE);
                holder.textSentMessage.setText(MessageList.get(position));

                long TimeStamp = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                holder.textSentTime.setText(simpleDateFormat.format(new Date(TimeStamp)));

            }

        } else if (TypeList.get(position).equals("Image")) {
            holder.textLayout.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.VISIBLE);
            holder.audioLayout.setVisibility(View.GONE);

            if (!FromList.get(position).equals(MyUserId)) {
                // Received Image
                holder.imageReceivedName.setVisibility(View.GONE);
                holder.imageSentLayout.setVisibility(View.GONE);
                holder.imageReceivedLayout.setVisibility(View.VISIBLE);

                // Picasso.get() returns the shared instance, so switching off logging and debug
                // indicators here applies to every load that instance performs.
                Picasso picasso = Picasso.get();
                picasso.setLoggingEnabled(false);
                picasso.setIndicatorsEnabled(false);
                // The first load uses NetworkPolicy.OFFLINE, so it never goes to the network. If
                // the image is not cached, onError repeats the request with the network allowed.
                // Both attempts apply the same blur, so the image looks the same whichever path
                // succeeds.
                picasso.load(MessageList.get(position)).transform(new BlurTransformation(context, 15, 2)).networkPolicy(NetworkPolicy.OFFLINE).into(holder.imageReceivedImage, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        // The retry sets no network policy, which lets Picasso fetch the image
                        // over the network.
                        Picasso picasso1 = Picasso.get();
                        picasso1.setLoggingEnabled(false);
                        picasso1.setIndicatorsEnabled(false);
                        picasso1.load(MessageList.get(position)).transform(new BlurTransformation(context, 15, 2)).into(holder.imageReceivedImage);
                    }
                });

                long TimeStamp = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                holder.imageReceivedTime.setText(simpleDateFormat.format(new Date(TimeStamp)));

                int place = ArrayListLiveChatParticipants.UserIdList.indexOf(FromList.get(position));
                if (place > -1) {
                    if (!ArrayListLiveChatParticipants.NameList.get(place).equals(" ")) {
                        holder.imageReceivedName.setVisibility(View.VISIBLE);
                        holder.imageReceivedName.setText(ArrayListLiveChatParticipants.NameList.get(place));
                        holder.imageReceivedName.setTextColor(ArrayListLiveChatParticipants.ColorList.get(place));
                    }
                }

                String Meta = MetaList.get(position);
                if (Meta.equals("IWasWaiting")) {
                    if (!Intruder.IWasWaitingName.equals(" ")) {
                        holder.imageReceivedName.setVisibility(View.VISIBLE);
                        holder.imageReceivedName.setText(Intruder.IWasWaitingName);
                        try {
                            holder.imageReceivedName.setTextColor(ArrayListLiveChatParticipants.ColorList.get(ArrayListLiveChatParticipants.UserIdList.indexOf(Intruder.IWasWaitingId)));
                        } catch (Exception e) {
                            // Do Nothing
                        }
                    }
                } else if (Meta.equals("IWasSearching")) {
                    if (!Intruder.IWasSearchingName.equals(" ")) {
                        holder.imageReceivedName.setVisibility(View.VISIBLE);
                        holder.imageReceivedName.setText(Intruder.IWasSearchingName);
                        try {
                            holder.imageReceivedName.setTextColor(ArrayListLiveChatParticipants.ColorList.get(ArrayListLiveChatParticipants.UserIdList.indexOf(Intruder.IWasSearchingId)));
                        } catch (Exception e) {
                            // Do Nothing
                        }
                    }
                }

            } else {
                // Sent Image
                holder.imageReceivedLayout.setVisibility(View.GONE);
                holder.imageSentLayout.setVisibility(View.VISIBLE);

                Picasso picasso = Picasso.get();
                picasso.setLoggingEnabled(false);
                picasso.setIndicatorsEnabled(false);
                // The sender's own image follows the same cache-first, network-on-error sequence
                // as a received image.
                picasso.load(MessageList.get(position)).transform(new BlurTransformation(context, 15, 2)).networkPolicy(NetworkPolicy.OFFLINE).into(holder.imageSentImage, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        Picasso picasso1 = Picasso.get();
                        picasso1.setLoggingEnabled(false);
                        picasso1.setIndicatorsEnabled(false);
                        picasso1.load(MessageList.get(position)).transform(new BlurTransformation(context, 15, 2)).into(holder.imageSentImage);
                    }
                });

                long TimeStamp = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                holder.imageSentTime.setText(simpleDateFormat.format(new Date(TimeStamp)));

            }

        } else if (TypeList.get(position).equals("Audio")) {
            holder.textLayout.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.VISIBLE);

            if (!FromList.get(position).equals(MyUserId)) {
                // Received Voice Note
                holder.audioReceivedName.setVisibility(View.GONE);
                holder.audioSentLayout.setVisibility(View.GONE);
                holder.audioReceivedLayout.setVisibility(View.VISIBLE);

                long TimeStamp = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                holder.audioReceivedTime.setText(simpleDateFormat.format(new Date(TimeStamp)));
                // ExtraList holds milliseconds, and integer division drops the remainder before
                // formatting. For example, "125700" becomes 125 seconds and shows as "02:05".
                holder.audioReceivedTotalTime.setText(secondsToString(Integer.parseInt(ExtraList.get(position)) / 1000));

                int place = ArrayListLiveChatParticipants.UserIdList.indexOf(FromList.get(position));
                if (place > -1) {
                    if (!ArrayListLiveChatParticipants.NameList.get(place).equals(" ")) {
                        holder.audioReceivedName.setVisibility(View.VISIBLE);
                        holder.audioReceivedName.setText(ArrayListLiveChatParticipants.NameList.get(place));
                        holder.audioReceivedName.setTextColor(ArrayListLiveChatParticipants.ColorList.get(place));
                    }
                }

                String Meta = MetaList.get(position);
                if (Meta.equals("IWasWaiting")) {
                    if (!Intruder.IWasWaitingName.equals(" ")) {
                        holder.audioReceivedName.setVisibility(View.VISIBLE);
                        holder.audioReceivedName.setText(Intruder.IWasWaitingName);
                        try {
                            holder.audioReceivedName.setTextColor(ArrayListLiveChatParticipants.ColorList.get(ArrayListLiveChatParticipants.UserIdList.indexOf(Intruder.IWasWaitingId)));
                        } catch (Exception e) {
                            // Do Nothing
                        }
                    }
                } else if (Meta.equals("IWasSearching")) {
                    if (!Intruder.IWasSearchingName.equals(" ")) {
                        holder.audioReceivedName.setVisibility(View.VISIBLE);
                        holder.audioReceivedName.setText(Intruder.IWasSearchingName);
                        try {
                            holder.audioReceivedName.setTextColor(ArrayListLiveChatParticipants.ColorList.get(ArrayListLiveChatParticipants.UserIdList.indexOf(Intruder.IWasSearchingId)));
                        } catch (Exception e) {
                            // Do Nothing
                        }
                    }
                }

            } else {
                // Sent Voice Note
                holder.audioReceivedLayout.setVisibility(View.GONE);
                holder.audioSentLayout.setVisibility(View.VISIBLE);

                long TimeStamp = Long.parseLong(TimeStampList.get(position));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
                holder.audioSentTime.setText(simpleDateFormat.format(new Date(TimeStamp)));
                holder.audioSentTotalTime.setText(secondsToString(Integer.parseInt(ExtraList.get(position)) / 1000));

            }

        }

        // These listeners are set on every bind, replacing any listener from an earlier bind of
        // this holder, and are set even on views hidden for the current type. The position is read
        // from the holder at click time, not taken from the bound position, so a tap after items
        // shift still opens the right entry. When the holder has no position (NO_POSITION), the
        // tap is ignored.
        holder.imageReceivedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Only a networkState of 1 opens the full image. Any other value shows a centered
                // toast and starts nothing.
                if (NetworkStateUtility.networkState == 1) {
                    Intent intent = new Intent(context, ViewImage.class);
                    intent.putExtra("IMAGE_URL", MessageList.get(holder.getAdapterPosition()));
                    context.startActivity(intent);
                } else {
                    Toast toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        holder.imageSentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                if (NetworkStateUtility.networkState == 1) {
                    Intent intent = new Intent(context, ViewImage.class);
                    intent.putExtra("IMAGE_URL", MessageList.get(holder.getAdapterPosition()));
                    context.startActivity(intent);
                } else {
                    Toast toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        // The player receives the audio URL and the raw millisecond length from ExtraList, not the
        // formatted minutes and seconds.
        holder.audioReceivedPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                if (NetworkStateUtility.networkState == 1) {
                    Intent intent = new Intent(context, ListenToVoiceMessage.class);
                    intent.putExtra("AUDIO_URL", MessageList.get(holder.getAdapterPosition()));
                    intent.putExtra("AUDIO_TOTAL_TIME", ExtraList.get(holder.getAdapterPosition()));
                    context.startActivity(intent);
                } else {
                    Toast toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        holder.audioSentPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                if (NetworkStateUtility.networkState == 1) {
                    Intent intent = new Intent(context, ListenToVoiceMessage.class);
                    intent.putExtra("AUDIO_URL", MessageList.get(holder.getAdapterPosition()));
                    intent.putExtra("AUDIO_TOTAL_TIME", ExtraList.get(holder.getAdapterPosition()));
                    context.startActivity(intent);
                } else {
                    Toast toast = Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

    }


    /**
     * Formats whole seconds as minutes and seconds, each zero-padded to two digits. Minutes are
     * never folded into hours; for example, 3725 gives "62:05".
     */
    private String secondsToString(int pTime) {
        return String.format("%02d", pTime / 60) + ":"
                + String.format("%02d", pTime % 60);
    }


    @Override
    public int getItemCount() {
        // MessageList alone decides the row count. The other lists are read at the same positions
        // without any size check.
        return MessageList.size();
    }


    /**
     * Holds the views of all three sections for one row, so binding switches between types through
     * visibility alone and never needs a different layout.
     */
    class IntruderViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout textLayout, imageLayout, audioLayout;

        OptRoundCardView textReceivedLayout, textSentLayout, imageReceivedLayout, imageSentLayout, audioReceivedLayout, audioSentLayout;
        TextView textReceivedName, imageReceivedName, audioReceivedName;
        TextView textReceivedMessage, textSentMessage, textReceivedTime, textSentTime, imageReceivedTime, imageSentTime, audioReceivedTime, audioSentTime, audioReceivedTotalTime, audioSentTotalTime;
        RoundedImageView imageReceivedImage, imageSentImage;
        ImageButton audioReceivedPlayPause, audioSentPlayPause;

        /**
         * Each view is looked up once per inflated row and reused on every later bind. An id that
         * findViewById does not find leaves its field null.
         */
        public IntruderViewHolder(View itemView) {
            super(itemView);

            textReceivedName = itemView.findViewById(R.id.M_TEXT_RECEIVED_NAME_TAG);
            imageReceivedName = itemView.findViewById(R.id.M_IMAGE_RECEIVED_NAME_TAG);
            audioReceivedName = itemView.findViewById(R.id.M_AUDIO_RECEIVED_NAME_TAG);

            textLayout = itemView.findViewById(R.id.M_TEXT_LAYOUT);
            textReceivedLayout = itemView.findViewById(R.id.M_TEXT_MESSAGE_RECEIVED_LAYOUT);
            textSentLayout = itemView.findViewById(R.id.M_TEXT_MESSAGE_SENT_LAYOUT);
            textReceivedMessage = itemView.findViewById(R.id.M_TEXT_RECEIVED_MESSAGE);
            textReceivedTime = itemView.findViewById(R.id.M_TEXT_RECEIVED_TIME);
            textSentMessage = itemView.findViewById(R.id.M_TEXT_SENT_MESSAGE);
            textSentTime = itemView.findViewById(R.id.M_TEXT_SENT_TIME);

            imageLayout = itemView.findViewById(R.id.M_IMAGE_LAYOUT);
            imageReceivedLayout = itemView.findViewById(R.id.M_IMAGE_MESSAGE_RECEIVED_LAYOUT);
            imageSentLayout = itemView.findViewById(R.id.M_IMAGE_MESSAGE_SENT_LAYOUT);
            imageReceivedImage = itemView.findViewById(R.id.M_IMAGE_RECEIVED_IMAGE);
            imageReceivedTime = itemView.findViewById(R.id.M_IMAGE_RECEIVED_TIME);
            imageSentImage = itemView.findViewById(R.id.M_IMAGE_SENT_IMAGE);
            imageSentTime = itemView.findViewById(R.id.M_IMAGE_SENT_TIME);

            audioLayout = itemView.findViewById(R.id.M_AUDIO_LAYOUT);
            audioReceivedLayout = itemView.findViewById(R.id.M_AUDIO_MESSAGE_RECEIVED_LAYOUT);
            audioSentLayout = itemView.findViewById(R.id.M_AUDIO_MESSAGE_SENT_LAYOUT);
            audioReceivedTime = itemView.findViewById(R.id.M_AUDIO_RECEIVED_TIME);
            audioSentTime = itemView.findViewById(R.id.M_AUDIO_SENT_TIME);
            audioReceivedPlayPause = itemView.findViewById(R.id.M_AUDIO_RECEIVED_PLAY_PAUSE);
            audioSentPlayPause = itemView.findViewById(R.id.M_AUDIO_SENT_PLAY_PAUSE);
            audioReceivedTotalTime = itemView.findViewById(R.id.M_AUDIO_RECEIVED_TOTAL_TIME);
            audioSentTotalTime = itemView.findViewById(R.id.M_AUDIO_SENT_TOTAL_TIME);

        }

    }

}
