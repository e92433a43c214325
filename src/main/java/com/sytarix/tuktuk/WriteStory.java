/*
 * CreateTopic fills the shared AppInfo.CurrentTopic list, and onResume shows those words joined by
 * spaces. Post writes them with the user's id, nickname, device id and a server timestamp under a
 * new key in LiveFeed/GlobalFeed. It stores that key as the last post id and clears the list.
 */
package com.sytarix.tuktuk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.sytarix.tuktuk.network.NetworkStateUtility;
import com.sytarix.tuktuk.user.User;
import com.sytarix.tuktuk.utilities.AppInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes a story from the words picked in CreateTopic and posts it into the live feed; its id is
 * kept as this user's last post, whose chat requests the Chat requests tab shows.
 */
public class WriteStory extends AppCompatActivity {
    private TextView Story;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_story);
        // Clearing the list on create keeps words from an earlier story out of this one.
        AppInfo.CurrentTopic.clear();
        Story = findViewById(R.id.WS_STORY);
        Button ChooseWords = findViewById(R.id.WS_CHOOSE_WORDS);
        Button Post = findViewById(R.id.WS_POST);

        ChooseWords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WriteStory.this, CreateTopic.class));
            }
        });
        Post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs again on return from CreateTopic, so the newly chosen words show.
        Story.setText(TextUtils.join(" ", AppInfo.CurrentTopic));
    }

    private void post() {
        if (AppInfo.CurrentTopic.isEmpty()) {
            showToast("Choose the words of your story first.");
            return;
        }
        if (NetworkStateUtility.networkState != 1) {
            showToast("No Internet Connection");
            return;
        }
        DatabaseReference feed = FirebaseDatabase.getInstance().getReference().child("LiveFeed").child("GlobalFeed");
        // The key comes from push(), which sorts by creation time.
        String postId = feed.push().getKey();
        Map<String, Object> story = new HashMap<>();
        story.put("Id", User.UserId);
        story.put("Story", TextUtils.join(" ", AppInfo.CurrentTopic));
        story.put("TimeStamp", ServerValue.TIMESTAMP);
        story.put("PenName", User.Nickname);
        // LiveFeedAdapter compares Maker with the device id to hide the chat-request button on the
        // user's own story.
        story.put("Maker", UserDeviceInfo.getGsfAndroidId(this));
        // The write is not awaited, and the screen finishes right after it.
        feed.child(postId).setValue(story);
        // This overwrites any earlier post id, so only the newest post is kept.
        getSharedPreferences("LAST POST", Context.MODE_PRIVATE).edit().putString("POST ID", postId).apply();
        AppInfo.CurrentTopic.clear();
        finish();
    }

    private void showToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
