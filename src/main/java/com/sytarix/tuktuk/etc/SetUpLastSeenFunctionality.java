/*
 * Registers a receiver on Home for ACTION_CLOSE_SYSTEM_DIALOGS. When the broadcast's reason is
 * "homekey" or "recentapps" and a user id is set, it writes the server time to
 * Users/<id>/LastSeen.
 */
package com.sytarix.tuktuk.etc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.sytarix.tuktuk.Home;
import com.sytarix.tuktuk.user.User;

/**
 * When the user leaves the app from Home (the home or recent-apps key), Users/<me>/LastSeen gets
 * the leaving time in place of "online".
 */
public class SetUpLastSeenFunctionality {

    public static void watchOnHome(Home home) {
        HomeWatcher.mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String reason = intent.getStringExtra("reason");
                // A UserId of "default" means no user is set, so nothing is written.
                if (("homekey".equals(reason) || "recentapps".equals(reason)) && !User.UserId.equals("default")) {
                    FirebaseDatabase.getInstance().getReference().child("Users").child(User.UserId).child("LastSeen")
                            .setValue(ServerValue.TIMESTAMP);
                }
            }
        };
        // The receiver is kept in HomeWatcher.mReceiver so that code elsewhere can unregister it.
        home.registerReceiver(HomeWatcher.mReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
