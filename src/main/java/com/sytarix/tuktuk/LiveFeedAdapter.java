/*
 * Binds each row from ArrayListLiveFeed's parallel static lists by position, so those lists must
 * stay the same length and in the same order. A scroll listener set up in the constructor calls
 * ILoadMoreStories.onLoadMore when the first row comes into view, and it stays quiet until
 * setLoaded is called. Like, Report and the chat-request dialog write under
 * LiveFeed/GlobalFeed/<key> in the database. The rows do not change here after a write; their text
 * follows the lists when the rows are bound again.
 */
package com.sytarix.tuktuk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.squareup.picasso.Picasso;
import com.sytarix.tuktuk.Interfaces.ILoadMoreStories;
import com.sytarix.tuktuk.giphy.SquareLayout;
import com.sytarix.tuktuk.network.NetworkStateUtility;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the stories that ArrayListLiveFeed holds; a null key is the loading row of an older page.
 * With the feed's reversed layout, position 0 is the oldest story: reaching it asks for the next
 * older page, once, until setLoaded.
 */
public class LiveFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_STORY = 0;
    private static final int VIEW_TYPE_LOADING = 1;

    private final Context context;
    private final Activity activity;
    /**
     * This is the database root; every write below builds its path from here.
     */
    private final DatabaseReference Database = FirebaseDatabase.getInstance().getReference();
    /**
     * This is the device id. Likes and reports use it as their child key, so taps from one device
     * keep landing on one entry. It is also compared with MakerList to spot the user's own story.
     */
    private final String GSF_ID;
    private ILoadMoreStories loadMoreStories;
    /**
     * This stops scroll events that keep arriving at position 0 from asking for the same page
     * again while it loads.
     */
    private boolean isLoading;

    public LiveFeedAdapter(Context context, Activity activity, RecyclerView recyclerView) {
        this.context = context;
        this.activity = activity;
        GSF_ID = UserDeviceInfo.getGsfAndroidId(context);
        // The RecyclerView must already have its LinearLayoutManager when this adapter is built,
        // because the listener uses this reference.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The check on getItemCount avoids calling get(0) on an empty list. A null key at
                // 0 means the loading row is already first, so a page is already being fetched.
                if (!isLoading && loadMoreStories != null && getItemCount() > 0 && ArrayListLiveFeed.KeyList.get(0) != null
                        && layoutManager.findFirstVisibleItemPosition() == 0) {
                    // The flag is set before calling out, so the caller must call setLoaded once
                    // the older page is in to allow the next request.
                    isLoading = true;
                    loadMoreStories.onLoadMore();
                }
            }
        });
    }

    public void setLoadMoreStories(ILoadMoreStories loadMoreStories) {
        this.loadMoreStories = loadMoreStories;
    }

    public void setLoaded() {
        isLoading = false;
    }

    @Override
    public int getItemViewType(int position) {
        return ArrayListLiveFeed.KeyList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_STORY;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_LOADING) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass holds the
            // loading layout, which needs no binding.
            return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_for_loading_story, parent, false)) {
            };
        }
        return new StoryViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_for_single_story, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (!(viewHolder instanceof StoryViewHolder)) {
            return;
        }
        StoryViewHolder holder = (StoryViewHolder) viewHolder;
        final String key = ArrayListLiveFeed.KeyList.get(position);
        // These flags are kept as strings. Only an exact "true" counts, and null or any other
        // value reads as false.
        final boolean liked = "true".equals(ArrayListLiveFeed.LikedList.get(position));
        final boolean reported = "true".equals(ArrayListLiveFeed.ReportedList.get(position));

        holder.PenName.setText(ArrayListLiveFeed.PenNameList.get(position));
        holder.Story.setText(ArrayListLiveFeed.StoryList.get(position));
        String timeAgo = null;
        // Long.parseLong throws NumberFormatException on null too, so a missing or malformed
        // timestamp leaves the time blank.
        try {
            timeAgo = GetTimeAgo.getTimeAgo(Long.parseLong(ArrayListLiveFeed.TimeStampList.get(position)), context);
        } catch (NumberFormatException ignored) {
        }
        holder.Time.setText(timeAgo == null ? "" : timeAgo);
        // A value of "12" shows as "12 likes".
        holder.Likes.setText(ArrayListLiveFeed.LikesList.get(position) + " likes");

        String gifUrl = ArrayListLiveFeed.GifUrlList.get(position);
        // "Default" marks a story without a gif. Visibility is set in both branches because
        // recycled holders keep the previous row's state.
        if (gifUrl == null || gifUrl.equals("Default")) {
            holder.Gif.setVisibility(View.GONE);
        } else {
            holder.Gif.setVisibility(View.VISIBLE);
            Picasso.get().load(gifUrl).into(holder.GifImage);
        }

        holder.Like.setText(liked ? "Liked" : "Like");
        holder.Like.setEnabled(!liked);
        holder.Like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key was captured at bind time, and each bind replaces the listener, so a
                // recycled holder writes to its current story.
                Database.child("LiveFeed").child("GlobalFeed").child(key).child("Likes").child(GSF_ID).setValue("Y");
            }
        });
        holder.Report.setText(reported ? "Reported" : "Report");
        holder.Report.setEnabled(!reported);
        holder.Report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Database.child("LiveFeed").child("GlobalFeed").child(key).child("Reports").child(GSF_ID).setValue("Y");
            }
        });

        // A story takes one chat request at a time, and a user's own story takes none.
        boolean ownStory = GSF_ID.equals(ArrayListLiveFeed.MakerList.get(position));
        // While a story's request stands, the button stays visible but disabled. On the user's own
        // story it is hidden whatever the flag says.
        boolean requestStands = "true".equals(ArrayListLiveFeed.ChatRequestList.get(position));
        holder.ChatRequest.setVisibility(ownStory ? View.GONE : View.VISIBLE);
        holder.ChatRequest.setEnabled(!requestStands);
        holder.ChatRequest.setText(requestStands ? "Chat request taken" : "Chat request");
        holder.ChatRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChatRequest(key);
            }
        });
    }

    /**
     * Asks for a message, then writes the request that the story's owner reads in the Chat requests
     * tab, and keeps it in the prefs that this user's Chat requests tab reads.
     */
    private void sendChatRequest(final String postKey) {
        // These prefs hold the ChatId and PostId of the one request this user has sent.
        final SharedPreferences sentChatRequest = context.getSharedPreferences("SentChatRequest", Context.MODE_PRIVATE);
        // Any network state other than 1 stops here with a toast, before the dialog opens.
        if (NetworkStateUtility.networkState != 1) {
            showToast("No Internet Connection");
            return;
        }
        // A stored ChatId other than "Default" means a request already stands, so the user keeps
        // only one at a time.
        if (!sentChatRequest.getString("ChatId", "Default").equals("Default")) {
            showToast("You already have a chat request. Discard it to send another.");
            return;
        }
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dailog_enter_request_message);
        final EditText Message = dialog.findViewById(R.id.E_MESSAGE);
        dialog.findViewById(R.id.E_CANCEL_REQUEST).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.E_SEND_REQUEST).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = Message.getText().toString().trim();
                // An empty or whitespace-only message writes nothing and leaves the dialog open.
                if (message.isEmpty()) {
                    return;
                }
                // push().getKey() only makes a unique key on the client; nothing is written under
                // RequestedChats here.
                String chatId = Database.child("RequestedChats").push().getKey();
                Map<String, Object> request = new HashMap<>();
                request.put("Message", message);
                request.put("ChatId", chatId);
                // ServerValue.TIMESTAMP is replaced by the server's time when the write lands.
                request.put("TimeStamp", ServerValue.TIMESTAMP);
                request.put("StrangerId", GSF_ID);
                request.put("Status", "false");
                // setValue replaces the story's whole ChatRequest node, so this request takes the
                // place of any one already stored there.
                Database.child("LiveFeed").child("GlobalFeed").child(postKey).child("ChatRequest").setValue(request);
                // Storing the ChatId here is what makes the check above refuse a second request.
                // apply() writes the prefs in the background.
                sentChatRequest.edit().putString("ChatId", chatId).putString("PostId", postKey).apply();
                dialog.dismiss();
                showToast("Chat request sent");
            }
        });
        dialog.show();
    }

    private void showToast(String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public int getItemCount() {
        // Only KeyList sets the count, so every other list read in onBindViewHolder must be at
        // least as long.
        return ArrayListLiveFeed.KeyList.size();
    }

    /**
     * The row's views are looked up once per holder and reused on every bind.
     */
    static class StoryViewHolder extends RecyclerView.ViewHolder {
        final TextView PenName, Time, Story, Likes;
        final Button Like, Report, ChatRequest;
        final SquareLayout Gif;
        final ImageView GifImage;

        StoryViewHolder(View itemView) {
            super(itemView);
            PenName = itemView.findViewById(R.id.LFSS_PEN_NAME);
            Time = itemView.findViewById(R.id.LFSS_TIME);
            Story = itemView.findViewById(R.id.LFSS_STORY);
            Likes = itemView.findViewById(R.id.LFSS_LIKES);
            Like = itemView.findViewById(R.id.LFSS_LIKE);
            Report = itemView.findViewById(R.id.LFSS_REPORT);
            ChatRequest = itemView.findViewById(R.id.LFSS_CHAT_REQUEST);
            Gif = itemView.findViewById(R.id.LFSS_GIF);
            GifImage = itemView.findViewById(R.id.LFSS_GIF_IMAGE);
        }
    }
}
