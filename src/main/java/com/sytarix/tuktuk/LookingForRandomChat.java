/*
 * Reads the whole Chats node once and keeps the chats whose MetaData has Safe set to exactly
 * "false" and both member ids present. It opens Intruder on one of them, picked at random, with
 * this device's id. If none qualify, it shows a toast. The activity finishes in every outcome:
 * after opening Intruder, after the toast, after a failed read, or when Stop is tapped.
 */
package com.sytarix.tuktuk;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Looks for a live chat that takes a third person (Chats/<chat>/MetaData/Safe "false", with both
 * members' ids still there) and opens Intruder on it in the request flow ("LFRC"). When none is
 * open it says so and finishes.
 */
public class LookingForRandomChat extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_looking_for_random_chat);
        Button Stop = findViewById(R.id.LFRC_STOP);
        Stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A single-value listener reads once and detaches, so chats opened after this read are not
        // seen.
        FirebaseDatabase.getInstance().getReference().child("Chats").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Stop may have finished the activity before the data arrives. In that case
                // nothing opens.
                if (isFinishing()) {
                    return;
                }
                List<String> openChats = new ArrayList<>();
                for (DataSnapshot chat : dataSnapshot.getChildren()) {
                    DataSnapshot metaData = chat.child("MetaData");
                    // A chat with no Safe value, or with either member id gone, is skipped.
                    if ("false".equals(metaData.child("Safe").getValue(String.class))
                            && metaData.child("IWasWaitingUserId").getValue() != null && metaData.child("IWasSearchingUserId").getValue() != null) {
                        openChats.add(chat.getKey());
                    }
                }
                if (openChats.isEmpty()) {
                    Toast toast = Toast.makeText(LookingForRandomChat.this, "No live chat is open right now. Try again later.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    Intent intent = new Intent(LookingForRandomChat.this, Intruder.class);
                    // The pick is uniform: with 3 open chats, nextInt(3) gives index 0, 1 or 2.
                    intent.putExtra("CHAT_ID", openChats.get(new Random().nextInt(openChats.size())));
                    intent.putExtra("MY_ID", UserDeviceInfo.getGsfAndroidId(LookingForRandomChat.this));
                    intent.putExtra("CAME_FROM", "LFRC");
                    startActivity(intent);
                }
                // Finishing here in both branches means Back from Intruder does not return to this
                // screen.
                finish();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A failed read closes the screen without a message.
                finish();
            }
        });
    }
}
