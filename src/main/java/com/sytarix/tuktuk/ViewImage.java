/*
 * Shows one image, from the "IMAGE_URL" extra, in a zoomable full-screen view. Picasso first tries
 * its cache only and loads from the network on a miss. The window is marked secure so its content
 * stays out of screenshots and non-secure displays, and the activity finishes on the close button,
 * on back and whenever it is paused, forwarding pause and resume to the IronSource SDK.
 */
package com.sytarix.tuktuk;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ironsource.mediationsdk.IronSource;
import com.jsibbold.zoomage.ZoomageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class ViewImage extends AppCompatActivity {
    private String Image;
    private ZoomageView BigImage;
    private ImageView Close;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_view_image);

        Image = getIntent().getStringExtra("IMAGE_URL");

        BigImage = findViewById(R.id.VI_ZoomageView);
        Close = findViewById(R.id.VI_CLOSE_BUTTON);

        Picasso p = Picasso.get();
        p.setLoggingEnabled(false);
        p.setIndicatorsEnabled(false);
        // OFFLINE makes this request read only from Picasso's caches, so onError fires on a cache
        // miss.
        p.load(Image)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .into(BigImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        //Good! Cache hit.
                    }

                    @Override
                    public void onError(Exception e) {
                        // Not in cache -> fetch from internet

                        Picasso p = Picasso.get();
                        p.setLoggingEnabled(false);
                        p.setIndicatorsEnabled(false);
                        // This second request uses the default policy, which may fetch over the
                        // network.
                        p.load(Image).into(BigImage);
                    }
                });

        Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }


    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
        // Finishing on pause means switching away closes the viewer instead of keeping it for
        // return.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }
}
