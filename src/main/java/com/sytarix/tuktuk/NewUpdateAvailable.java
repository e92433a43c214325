/*
 * Shows the update screen, whose one button opens the app's store page.
 */
package com.sytarix.tuktuk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by Home when the server names a newer version: offers the app's store page.
 */
public class NewUpdateAvailable extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_update_available);
        Button Update = findViewById(R.id.NUA_UPDATE);
        Update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW on this web address lets the system choose an app that handles it,
                // such as the store app or a browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sytarix.tuktuk")));
            }
        });
    }
}
