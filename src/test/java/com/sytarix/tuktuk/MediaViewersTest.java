/*
 * Exercises the two media screens using Robolectric's native graphics and its media player shadow.
 * ViewImage must load a JPEG from a file URL, draw it, set FLAG_SECURE on its window and finish
 * when closed. ListenToVoiceMessage must format the total time and move its seek bar during
 * playback. It must also release its player and stop updating once destroyed, and stay on its
 * loading view when the source fails.
 */
package com.sytarix.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode gives the compressed and decoded bitmap real pixels, so the colour check
 * reads actual image data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaViewersTest {

    @Test
    public void viewImageDrawsThePictureBlocksScreenshotsAndCloses() throws Exception {
        File sent = new File(Device.boot().getCacheDir(), "sent.jpg");
        // The image is 40 by 30 and solid red. The check reads the centre pixel (20, 15) and asks
        // for a red channel above 200 instead of 255, which allows for JPEG loss.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(sent)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ViewImage viewer = Robolectric.buildActivity(ViewImage.class,
                new Intent().putExtra("IMAGE_URL", Uri.fromFile(sent).toString())).setup().get();
        Device.run(1500);
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.VI_ZoomageView)).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertTrue(Color.red(shown.getPixel(20, 15)) > 200);
        // FLAG_SECURE keeps the window's content out of screenshots and screen recordings.
        assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        viewer.findViewById(R.id.VI_CLOSE_BUTTON).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void theVoicePlayerShowsTheTotalTimeAndFollowsThePlayback() throws Exception {
        // the device's players throw on a call their state does not allow
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each new player's shadow is kept in creation order, so players.get(0) is the player made
        // by the first screen.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        String url = "file:///voice/a1.3gp";
        // The URL is given 4500 ms of media, and the AUDIO_TOTAL_TIME of "4500" must show as
        // "00:04": 4500 ms is 4.5 s, shown as 4 whole seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4500, 0));
        ActivityController<ListenToVoiceMessage> screen = Robolectric.buildActivity(ListenToVoiceMessage.class,
                new Intent().putExtra("AUDIO_URL", url).putExtra("AUDIO_TOTAL_TIME", "4500")).setup();
        ListenToVoiceMessage player = screen.get();
        Device.run(300);
        assertEquals(View.VISIBLE, player.findViewById(R.id.LTVM_PLAY).getVisibility());
        assertEquals("00:04", ((TextView) player.findViewById(R.id.LTVM_TOTAL_TIME)).getText().toString());

        player.findViewById(R.id.LTVM_PLAY).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.LTVM_STOP).getVisibility());
        Device.run(2700);
        // After 2700 ms of playback the seek bar reads 2, which fits progress counted in whole
        // seconds.
        assertEquals(2, ((SeekBar) player.findViewById(R.id.LTVM_SEEK_BAR)).getProgress());
        Device.run(2500);
        // A further 2500 ms makes 5200 ms, past the 4500 ms end, so the play button is back.
        assertEquals(View.VISIBLE, player.findViewById(R.id.LTVM_PLAY).getVisibility());

        // leaving ends the screen: its player is released and the seek bar stops updating
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        Device.run(1100);
        // A next scheduled time of zero means nothing is queued on the main looper, so no seek-bar
        // update is still pending.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // a voice message that can't be read keeps the screen loading
        String missing = "file:///voice/missing.3gp";
        // addException makes the player throw an IOException when this source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("not found"));
        ListenToVoiceMessage unreadable = Robolectric.buildActivity(ListenToVoiceMessage.class,
                new Intent().putExtra("AUDIO_URL", missing).putExtra("AUDIO_TOTAL_TIME", "4500")).setup().get();
        Device.run(300);
        assertEquals(View.VISIBLE, unreadable.findViewById(R.id.LTVM_LOADING).getVisibility());
        assertEquals(View.GONE, unreadable.findViewById(R.id.LTVM_PLAY).getVisibility());
    }
}
